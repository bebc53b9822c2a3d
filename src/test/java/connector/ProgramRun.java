/*
 * Test helper that runs the connector in a child JVM whose working directory is a given program
 * folder, and returns what its windows showed as text. run relaunches this class's main with the
 * program arguments and an optional form property. main then calls Connector.main, waits for
 * visible windows other than WaitDialog, prints every label and text component, and if a form was
 * given fills the text fields and clicks the buttons before exiting. setUp and start are the
 * building blocks the test classes share.
 */
package connector;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * Spouští program v samostatném JVM ve složce programu, tak jak jej volá lékařský software.
 * Jeho main zavolá Connector.main, počká na okna programu (kromě okna čekání) a vypíše jejich texty;
 * s vlastností "form" vyplní pole formuláře nastavení (hodnoty oddělené "|") a stiskne "Uložit".
 */
public class ProgramRun {

    private static String java() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    /**
     * Spustí funkci programu a vrátí texty oken, která zobrazila
     */
    static String run(Path dir, String form, String... args) throws Exception {
        // The child reuses the current java binary and class path, so it can load both program and
        // test classes, ProgramRun included.
        List<String> command = new ArrayList<>(List.of(java(), "-cp", System.getProperty("java.class.path")));
        if (form != null) {
            command.add("-Dform=" + form);
        }
        command.add(ProgramRun.class.getName());
        command.addAll(List.of(args));
        return start(dir, command);
    }

    /**
     * Připraví složku programu (SystemXML, cert, comm) a nastaví konektor funkcí setENeschopenky
     *
     * @return komunikační adresář
     */
    static Path setUp(Path dir, String password, String broker) throws Exception {
        Files.createDirectories(dir.resolve("SystemXML"));
        Files.createDirectories(dir.resolve("cert"));
        Path comm = Files.createDirectories(dir.resolve("comm"));
        // Calls Connector directly, not through main here, so no windows are inspected. Argument
        // order: name, communication folder, password, certificate file name, certificate
        // password, certificate folder, broker.
        start(dir, List.of(java(), "-cp", System.getProperty("java.class.path"), Connector.class.getName(), "setENeschopenky",
                "Ordinace", comm.toString(), password, "doctor.pfx", "certheslo", dir.resolve("cert").toString(), broker));
        return comm;
    }

    static String start(Path dir, List<String> command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // A child that never exits, for example one with a dialog left open, is killed after 60
        // seconds and fails the test.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("Program did not end: " + command);
        }
        // Read after the child has exited, so the result holds everything it printed, in order.
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        Connector.main(args);
        List<Window> windows = new ArrayList<>();
        // Polls up to 60 times at 100 ms, about 6 seconds, until some window is showing.
        for (int i = 0; i < 60 && windows.isEmpty(); i++) {
            Thread.sleep(100);
            windows = shown();
        }
        // A second window (an error beside a reply) is queued right after the first.
        Thread.sleep(500);
        windows = shown();
        List<Component> components = new ArrayList<>();
        for (Window window : windows) {
            collect(window, components);
        }
        for (Component component : components) {
            // Only labels and text components are printed, each on its own line, which is why
            // tests compare against text ending in "\n".
            if (component instanceof JLabel) {
                System.out.println(((JLabel) component).getText());
            } else if (component instanceof JTextComponent) {
                System.out.println(((JTextComponent) component).getText());
            }
        }
        String form = System.getProperty("form");
        if (form != null) {
            EventQueue.invokeAndWait(() -> {
                // The -1 limit keeps trailing empty values, so "a||" gives three fields. Fields
                // are filled in the order collect found them.
                String[] values = form.split("\\|", -1);
                int field = 0;
                for (Component component : components) {
                    if (component instanceof JTextField) {
                        ((JTextField) component).setText(values[field++]);
                    }
                }
                // Every button found is clicked, in collect's order.
                for (Component component : components) {
                    if (component instanceof AbstractButton) {
                        // Presses "Uložit" as the space key does; saving ends the program.
                        ((AbstractButton) component).doClick();
                    }
                }
            });
        }
        // Exits even when no window ended the program, so the parent's waitFor returns.
        System.exit(0);
    }

    private static List<Window> shown() throws Exception {
        List<Window> windows = new ArrayList<>();
        EventQueue.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                // The wait window is skipped so that polling keeps going until a reply or form
                // window appears.
                if (window.isShowing() && !(window instanceof WaitDialog)) {
                    windows.add(window);
                }
            }
        });
        return windows;
    }

    /**
     * Depth-first, with each container listed before its children; form values follow this order.
     */
    private static void collect(Container container, List<Component> components) {
        for (Component component : container.getComponents()) {
            components.add(component);
            if (component instanceof Container) {
                collect((Container) component, components);
            }
        }
    }
}
