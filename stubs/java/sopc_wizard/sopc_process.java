// Stand-in for the host's wizard framework (sopc_wizard), which cannot be had: runs a class's
// own wizard program as a child process. Written for this project from what the wizard calls
// on it.
package sopc_wizard;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFrame;

import sopc_library.sopc_class;

public class sopc_process
{
    private Vector  m_cmdline = new Vector();
    private sopc_ui m_banner_ui;
    private String  m_banner;

    // sh <class folder>/<program> --system_file=.. --module_name=..; false without the program.
    public boolean setup_class_cmdline(sopc_class c, String module_name, String kind)
    {
        String program = c.get_program(kind);
        if (program.equals(""))
            return false;
        m_cmdline.add("sh");
        m_cmdline.add(new File(c.get_path(), program).getPath());
        m_cmdline.add("--system_file=" + sopc_wizard_2.m_controller.m_root_args.get("system_file"));
        m_cmdline.add("--module_name=" + module_name);
        return true;
    }

    public void append_cmdline(String arg) {m_cmdline.add(arg);}

    // The banner is shown in the window's title while the program runs.
    public void set_run_banner(sopc_ui ui, String title, String text)
    {
        m_banner_ui = ui;
        m_banner    = title + ": " + text;
    }

    // The program's exit code (2: the user cancelled).
    public int run(boolean wait)
    {
        JFrame window = (m_banner_ui == null) ? null : m_banner_ui.get_frame().get_window();
        String title = (window == null) ? null : window.getTitle();
        if (window != null)
            window.setTitle(m_banner);
        try
        {
            Process process = new ProcessBuilder(m_cmdline).inheritIO().start();
            return wait ? process.waitFor() : 0;
        }
        catch (IOException | InterruptedException e)
        {
            sopc_wizard_2.log_message("sopc_process", e.getMessage());
            return 1;
        }
        finally
        {
            if (window != null)
                window.setTitle(title);
        }
    }
}
