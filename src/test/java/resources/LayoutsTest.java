package resources;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.obvenia.peiwo.R;

import static org.junit.Assert.assertTrue;

/**
 * Issue 5: every layout of the app inflates in the app's theme, and holds each view id the code
 * looks up in it, as the class the code expects (layouts.txt, derived from gaps/resources-layouts.tsv).
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflatesInAppThemeWithTheViewsTheCodeLooksUp() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        LayoutInflater inflater = LayoutInflater.from(context);
        Map<String, String> aliases = new HashMap<>();
        List<String> faults = new ArrayList<>();
        int layouts = 0;
        BufferedReader in = new BufferedReader(new InputStreamReader(
                LayoutsTest.class.getResourceAsStream("layouts.txt"), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.split(" ");
            if (line.startsWith("#")) continue;
            if (words[0].equals("=")) {
                aliases.put(words[1], words[2]);
                continue;
            }
            layouts++;
            View root;
            try {
                root = inflater.inflate(res.getIdentifier(words[0], "layout", pkg), new FrameLayout(context), false);
            } catch (RuntimeException e) {
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                faults.add(words[0] + ": " + cause + " at " + cause.getStackTrace()[0]);
                continue;
            }
            for (int i = 1; i < words.length; i++) {
                String[] idAndClass = words[i].split(":");
                int id = res.getIdentifier(idAndClass[0], "id", pkg);
                View view = id == 0 ? null : root.findViewById(id);
                if (view == null) {
                    faults.add(words[0] + ": no " + idAndClass[0]);
                } else if (idAndClass.length > 1 && !viewClass(idAndClass[1], aliases).isInstance(view)) {
                    faults.add(words[0] + ": " + idAndClass[0] + " is " + view.getClass().getName() + ", not " + idAndClass[1]);
                }
            }
        }
        assertTrue(layouts > 250);
        assertTrue(faults.size() + " faults:\n" + String.join("\n", faults), faults.isEmpty());
    }

    private static Class<?> viewClass(String name, Map<String, String> aliases) throws ClassNotFoundException {
        if (name.contains(".")) return Class.forName(name);
        if (aliases.containsKey(name)) return Class.forName(aliases.get(name));
        for (String pkg : new String[]{"android.widget.", "android.view.", "android.webkit."}) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException ignored) {
            }
        }
        throw new ClassNotFoundException(name);
    }
}
