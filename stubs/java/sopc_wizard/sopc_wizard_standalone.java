// Stand-in for the host's wizard framework (sopc_wizard), which cannot be had: starts a wizard
// on its own. Its class (class.ptf on the classpath) lays the wizard out in WIZARD_UI; the
// command line's --key=value pairs are the root args. Written for this project from what the
// wizard calls on it.
package sopc_wizard;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import jptf.jptf_2;

import sopc_ptf.sopc_system;

public class sopc_wizard_standalone extends sopc_wizard_2
{
    // The CLASS node of the wizard's class.ptf.
    public jptf_2 m_class_section;

    public sopc_wizard_standalone(String[] argv)
    {
        m_controller = this;
        for (int i = 0; i < argv.length; i++)
        {
            int equals = argv[i].indexOf('=');
            if (argv[i].startsWith("--") && equals != -1)
                m_root_args.put(argv[i].substring(2, equals), argv[i].substring(equals + 1));
        }
        jptf_2 root = new jptf_2(null, "", "");
        try
        {
            root.read_ptf(new InputStreamReader(getClass().getResourceAsStream("/class.ptf"), StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            throw new RuntimeException("class.ptf: " + e.getMessage(), e);
        }
        m_class_section = root.get_child_by_path("CLASS");
    }

    // Builds the wizard from WIZARD_UI on the system file, then shows its window, or plays the
    // playback file's EVENTs (or, in dub mode, hands its module to process_dub_script) and
    // finishes. Returns the wizard.
    public sopc_ui_wizard run()
    {
        jptf_2 wizard_ui = m_class_section.get_child_by_path("USER_INTERFACE/WIZARD_UI");
        sopc_ui_wizard frame = (sopc_ui_wizard)new sopc_node().copy_child(wizard_ui);
        try
        {
            frame.load_system();
            frame.initialize();
            frame.update_from_system();
            frame.post_event("initialize");
            String playback_file = frame.get_root_arg("playback_file");
            if (frame.gui_enabled())
                frame.show_window();
            else if (frame.dub_mode_enabled())
            {
                sopc_system system = (sopc_system)sopc_ui_frame.read_system_file(playback_file).get_child_by_path("SYSTEM");
                jptf_2 module = system.get_any_module_by_name(frame.get_root_arg("module_name"));
                frame.getClass().getMethod("process_dub_script", jptf_2.class).invoke(frame, module);
            }
            else
            {
                jptf_2 script = new jptf_2(null, "", "");
                script.read_ptf(new FileReader(playback_file));
                for (int i = 0; i < script.get_child_count(); i++)
                {
                    if (script.get_child(i).get_name().equals("EVENT"))
                    {
                        frame.set_var_node("SCRIPT", script.get_child(i));
                        frame.post_event(script.get_child(i).get_data_by_path("action"));
                    }
                }
                frame.post_event("wizard_finish");
            }
        }
        catch (IOException | ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
        return frame;
    }
}
