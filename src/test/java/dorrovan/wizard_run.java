/*
 * Helpers that start the CPU wizard through sopc_wizard_standalone, change and read PTF files with
 * jptf_2, and drive the Swing window. Tests copy the example system into their own folder, may
 * change it with change, then either open a window and act on it through edt, post and the
 * finders, or play it without a window and inspect the printed text. Results are read back from
 * the saved file with read or instructions. answer_dialog must be called before the action that
 * opens a modal dialog, because post waits on the event thread until that dialog is answered.
 */
package dorrovan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import jptf.jptf_2;

import sopc_ptf.sopc_system;

import sopc_wizard.sopc_wizard_standalone;

// ----------------------------------------------------------------
// Starts the wizard as main does, on files of a test's own folder, and reads back what it saved.
class wizard_run
{
    // A copy of the example system in dir, as system.ptf.
    static Path copy_example(Path dir) throws IOException
    {
        // The path is relative to the working directory, and Files.copy throws if dir already has
        // a system.ptf, so each dir takes one copy.
        return Files.copy(Paths.get("examples/system.ptf"), dir.resolve("system.ptf"));
    }

    static dorrovan_2 start(Path system, String... args)
    {
        // The system file and module cpu come first, then any extra arguments such as
        // --record_file or --playback_file.
        String[] argv = new String[args.length + 2];
        argv[0] = "--system_file=" + system;
        argv[1] = "--module_name=cpu";
        System.arraycopy(args, 0, argv, 2, args.length);
        // run's result is cast to dorrovan_2 so tests can reach its fields.
        return (dorrovan_2)new sopc_wizard_standalone(argv).run();
    }

    // Runs the wizard without a window and returns what it printed.
    static String play(Path system, String... args)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The PrintStream flushes on every line, and the finally puts the real System.out back
        // even when the run throws.
        System.setOut(new PrintStream(printed, true));
        try
        {
            start(system, args);
        }
        finally
        {
            System.setOut(out);
        }
        // ByteArrayOutputStream.toString decodes with the platform charset.
        return printed.toString();
    }

    // A playback file holding the given EVENT sections.
    static Path script(Path dir, String events) throws IOException
    {
        // Always script.ptf in dir, so a second call in the same dir overwrites the first.
        Path file = dir.resolve("script.ptf");
        // An empty events string gives an empty playback file.
        Files.writeString(file, events);
        return file;
    }

    static jptf_2 read(Path file) throws IOException
    {
        // An unnamed root with no parent holds the file's top-level sections, so paths start at
        // SYSTEM.
        jptf_2 root = new jptf_2(null, "", "");
        root.read_ptf(new FileReader(file.toFile()));
        return root;
    }

    // Changes the SYSTEM section of a system file.
    static void change(Path file, Consumer<jptf_2> change) throws IOException
    {
        jptf_2 root = read(file);
        change.accept(root.get_child_by_path("SYSTEM"));
        // The file is rewritten in place with the changed tree.
        root.write_ptf(new FileWriter(file.toFile()));
    }

    // Systems from PTF text, with modules, masters and slaves as the wizard sees them.
    static sopc_system system_of(String ptf) throws IOException
    {
        jptf_2 root = new jptf_2(null, "", "");
        root.read_ptf(new StringReader(ptf));
        sopc_system system = new sopc_system(root, "s");
        jptf_2 source = root.get_child_by_path("SYSTEM");
        // Only the direct children of SYSTEM, the modules, are carried over.
        for (int i = 0; i < source.get_child_count(); i++)
            system.addElement(system.copy_child(source.get_child(i)));
        return system;
    }

    // "module macro cycles extension" for each custom instruction of cpu in a saved system.
    static ArrayList instructions(Path file) throws IOException
    {
        ArrayList list = new ArrayList();
        jptf_2 system = read(file).get_child_by_path("SYSTEM");
        for (int i = 0; i < system.get_child_count(); i++)
        {
            jptf_2 module = system.get_child(i);
            jptf_2 sbi = module.get_child_by_path("SLAVE/SYSTEM_BUILDER_INFO");
            // Modules with no slave builder info or with another Bus_Type are skipped, so the cpu
            // and memories never appear.
            if (sbi == null || !sbi.get_data_by_path("Bus_Type").equals("nios_custom_instruction"))
                continue;
            // A missing assignment reads as empty, which gives the double space of combinatorial
            // instructions, as in "bitswap_cpu bitswap  0x00".
            list.add(module.get_data() + " " + sbi.get_data_by_path("ci_macro_name") + " "
                + sbi.get_data_by_path("ci_cycles") + " " + sbi.get_data_by_path("Base_Address"));
        }
        return list;
    }

    // ----------------------------------------------------------------
    // Drives the window on the event thread, as a user does.
    interface step
    {
        /**
         * Like Runnable but allowed to throw, so test lambdas can call code with checked
         * exceptions.
         */
        void run() throws Exception;
    }

    static void edt(step s) throws Exception
    {
        Exception[] failure = new Exception[1];
        // invokeAndWait blocks until the step ends on the event thread; an exception from it is
        // kept and rethrown on the test thread so the test fails with it.
        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                s.run();
            }
            catch (Exception e)
            {
                failure[0] = e;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    static void post(dorrovan_2 wizard, String action) throws Exception
    {
        // Going through edt means the action is finished, and its effects visible, before the test
        // goes on.
        edt(() -> wizard.post_event(action));
    }

    // Selects the library tree's leaf labelled description.
    static void select_class(dorrovan_2 wizard, String description)
    {
        // Only the root's direct children are searched, and if no label matches, the selection is
        // left as it was.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)wizard.m_pool.m_tree.getModel().getRoot();
        for (int i = 0; i < root.getChildCount(); i++)
        {
            DefaultMutableTreeNode leaf = (DefaultMutableTreeNode)root.getChildAt(i);
            if (leaf.getUserObject().equals(description))
                wizard.m_pool.m_tree.setSelectionPath(new TreePath(leaf.getPath()));
        }
    }

    // Selects the table row of the instruction with that macro name.
    static void select_row(dorrovan_2 wizard, String macro_name)
    {
        // The row is found by the slave the table gives for that macro name.
        int row = wizard.m_table.get_rows().indexOf(wizard.m_table.get_ci_slave_by_ci_macro_name(macro_name));
        wizard.m_table.m_table.getSelectionModel().setSelectionInterval(row, row);
    }

    // Answers the next option dialog with option, from another thread.
    static void answer_dialog(int option)
    {
        Thread answer = new Thread(() ->
        {
            // Polls up to 400 times, every 25 ms, about ten seconds in all, for a showing dialog
            // that holds a JOptionPane.
            for (int i = 0; i < 400; i++)
            {
                for (Window window : Window.getWindows())
                {
                    JOptionPane pane = (window instanceof JDialog && window.isShowing()) ? find(window, JOptionPane.class) : null;
                    if (pane != null)
                    {
                        // setValue runs on the event thread; it closes a dialog opened by
                        // JOptionPane's show methods and makes it return option.
                        SwingUtilities.invokeLater(() -> pane.setValue(Integer.valueOf(option)));
                        return;
                    }
                }
                try
                {
                    Thread.sleep(25);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if no dialog ever appears.
        answer.setDaemon(true);
        answer.start();
    }

    // The window's button with that title.
    static JButton button(Component c, String title)
    {
        // Depth-first in component order, so the first button with exactly that text wins.
        if (c instanceof JButton && ((JButton)c).getText().equals(title))
            return (JButton)c;
        if (c instanceof Container)
            for (Component child : ((Container)c).getComponents())
                if (button(child, title) != null)
                    return button(child, title);
        return null;
    }

    static String messages(dorrovan_2 wizard)
    {
        JEditorPane area = find(wizard.get_window(), JEditorPane.class);
        try
        {
            // Runs of whitespace, line breaks included, are collapsed to one space so a message
            // can be found however the area wraps it.
            return area.getDocument().getText(0, area.getDocument().getLength()).replaceAll("\\s+", " ");
        }
        catch (javax.swing.text.BadLocationException e)
        {
            // Reading from 0 to getLength cannot be out of range, so the checked exception is only
            // wrapped.
            throw new RuntimeException(e);
        }
    }

    static <T> T find(Component c, Class<T> type)
    {
        // Depth-first, checking a component before its children, so the first match in component
        // order is returned, or null if there is none.
        if (type.isInstance(c))
            return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container)c).getComponents())
            {
                T found = find(child, type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
