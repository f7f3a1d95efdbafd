// Stand-in for the host's wizard framework (sopc_wizard), which cannot be had: a wizard frame
// with its script modes (root args record_file, playback_file, playback_mode). Written for this
// project from what the wizard calls on it.
package sopc_wizard;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import jptf.jptf_2;

public class sopc_ui_wizard extends sopc_ui_frame
{
    // The EVENTs recorded, written to <record_file>.ptf at finish; null unless recording.
    public jptf_2 m_record_ptf = get_root_arg("record_file").equals("") ? null : new jptf_2(null, "", "");

    public boolean gui_enabled() {return get_root_arg("playback_file").equals("");}
    public boolean record_mode_enabled() {return m_record_ptf != null;}
    public boolean script_mode_enabled() {return !gui_enabled();}
    public boolean dub_mode_enabled() {return get_root_arg("playback_mode").equals("dub");}

    // Appends the EVENTs of a child wizard's record file into node, then deletes the file.
    public boolean merge_script_entries(jptf_2 node, String file_name)
    {
        jptf_2 record = new jptf_2(null, "", "");
        try
        {
            record.read_ptf(new FileReader(file_name));
        }
        catch (IOException e)
        {
            return false;
        }
        new File(file_name).delete();
        boolean merged = false;
        for (int i = 0; i < record.get_child_count(); i++)
        {
            if (record.get_child(i).get_name().equals("EVENT"))
            {
                node.addElement(node.copy_child(record.get_child(i)));
                merged = true;
            }
        }
        return merged;
    }

    public void process_event(sopc_event evt)
    {
        super.process_event(evt);
        if (evt.get_action().equals("wizard_finish") && record_mode_enabled())
            write_ptf_file(m_record_ptf, get_root_arg("record_file") + ".ptf");
    }
}
