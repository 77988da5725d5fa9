/*
 * Starts the example with the single argument hello and looks for the printed line that shows the
 * message went out and came back.
 */
package cn.dalvilix.mqtt.example;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * The example sends its arguments through Mosquitto on 127.0.0.1:1883 and prints them back.
 */
@SpringBootTest(args = "hello")
@ExtendWith(OutputCaptureExtension.class)
class ExampleApplicationTests {

    @Test
    void printsWhatItSent(CapturedOutput output) throws InterruptedException {
        // Polls the captured output up to 100 times at 100 ms, about ten seconds, because delivery
        // is asynchronous, and stops early once the line appears.
        for (int i = 0; i < 100 && !output.getOut().contains("example/app/status: hello (qos 0)"); i++) {
            Thread.sleep(100);
        }
        assertThat(output.getOut()).contains("example/app/status: hello (qos 0)");
    }
}
