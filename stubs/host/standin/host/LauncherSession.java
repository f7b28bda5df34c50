/*
 * The launcher's session: starts CoinPusherTitle as the device's launcher would, writes
 * target/screenshots/title.png and prints what is on screen, then reads commands from standard
 * input and answers each with the screen's state:
 *   event ID [P1 P2 P3 [TEXT]]  what the title engine would send to Java
 *   event ID [P1 P2 P3 P4 [TEXT]]  in the game: what the game engine would send to Java
 *   call NAME [N ...]           in the game: a call the engine would make (onClickHelp, playSE 1, ...)
 *   tap X Y                     a tap on the front screen
 *   swipe X1 Y1 X2 Y2           a finger moved across the front screen
 *   back                        the back key
 *   leave, return               the user leaves the app (home key) and comes back
 *   alarm                       time passes until the next alarm the app set goes off
 *   signin NAME                 signs in as NAME on the sign-in page shown
 *   shot NAME                   writes target/screenshots/NAME.png
 *   quit                        leaves the title
 */
package standin.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherSession {

    @Test
    public void run() throws Exception {
        TitleHost host = TitleHost.start();
        System.out.println("screenshot: " + host.shot("title"));
        System.out.print(host.describe());
        System.out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+", host.gameScreen() == null ? 6 : 7);
            try {
                switch (words[0]) {
                case "":
                    continue;
                case "event":
                    if (host.gameScreen() != null) {
                        host.gameEvent(Integer.parseInt(words[1]), number(words, 2), number(words, 3), number(words, 4),
                                number(words, 5), words.length > 6 ? words[6] : null);
                    } else {
                        host.engineEvent(Integer.parseInt(words[1]), number(words, 2), number(words, 3),
                                number(words, 4), words.length > 5 ? words[5] : null);
                    }
                    break;
                case "call":
                    int[] args = new int[words.length - 2];
                    for (int i = 0; i < args.length; i++) {
                        args[i] = Integer.parseInt(words[i + 2]);
                    }
                    host.call(words[1], args);
                    break;
                case "leave":
                    host.leave();
                    break;
                case "return":
                    host.comeBack();
                    break;
                case "alarm":
                    host.alarm();
                    break;
                case "tap":
                    host.tap(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                    break;
                case "swipe":
                    host.swipe(Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3]),
                            Float.parseFloat(words[4]));
                    break;
                case "back":
                    host.back();
                    break;
                case "signin":
                    host.signIn(line.trim().substring("signin".length()).trim());
                    break;
                case "shot":
                    System.out.println("screenshot: " + host.shot(words[1]));
                    break;
                case "quit":
                    host.quit();
                    System.out.println("bye");
                    return;
                default:
                    System.out.println("unknown command: " + words[0]);
                    continue;
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
            System.out.print(host.describe());
            System.out.flush();
        }
        host.quit();
    }

    private static int number(String[] words, int index) {
        return words.length > index ? Integer.parseInt(words[index]) : 0;
    }
}
