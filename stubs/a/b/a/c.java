package a.b.a;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Stand-in for the rockchip board's shell-command runner (vendor code, not here), under the names
 * the project calls: a(activity, command, listener) runs the command with `sh -c` on its own
 * thread and reports onSuccess(output) on exit 0, else onFailure(exit code, output).
 */
public class c {

    public interface c_2 {
        void onSuccess(String msg);

        void onFailure(int code, String msg);

        void onGetValue(String value);
    }

    public static void a(Activity activity, String command, c_2 listener) {
        new Thread(() -> {
            try {
                Process p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = p.getInputStream()) {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                }
                int code = p.waitFor();
                String text = out.toString("UTF-8").trim();
                if (code == 0) {
                    listener.onSuccess(text);
                } else {
                    listener.onFailure(code, text);
                }
            } catch (Exception e) {
                listener.onFailure(-1, String.valueOf(e.getMessage()));
            }
        }).start();
    }
}
