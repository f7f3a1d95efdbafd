// Stand-in for the host's component library (sopc_library), which cannot be had: the component
// classes found in the --library folders, one folder a class holding its class.ptf. Written for
// this project from what the wizard calls on it.
package sopc_library;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import jptf.jptf_2;

import sopc_wizard.sopc_wizard_2;

public class sopc_class
{
    private static Vector m_classes = new Vector();
    private jptf_2 m_ptf;
    private File   m_path;

    private sopc_class(jptf_2 ptf, File path)
    {
        m_ptf  = ptf;
        m_path = path;
    }

    // ----------------------------------------------------------------
    // Reads every <class>/class.ptf under the folders of the root arg "library" (D[:D2...]).
    public static void discover_sopc_components()
    {
        Object library = (sopc_wizard_2.m_controller == null) ? null : sopc_wizard_2.m_controller.m_root_args.get("library");
        m_classes = new Vector();
        String[] folders = ((library == null) ? "stubs/components" : (String)library).split(":");
        for (int i = 0; i < folders.length; i++)
        {
            File[] class_folders = new File(folders[i]).listFiles();
            if (class_folders == null)
                continue;
            Arrays.sort(class_folders);
            for (int j = 0; j < class_folders.length; j++)
            {
                File file = new File(class_folders[j], "class.ptf");
                if (!file.isFile())
                    continue;
                try
                {
                    jptf_2 root = new jptf_2(null, "", "");
                    root.read_ptf(new FileReader(file));
                    jptf_2 ptf = root.get_child_by_path("CLASS");
                    if (ptf != null)
                        m_classes.add(new sopc_class(ptf, class_folders[j].getAbsoluteFile()));
                }
                catch (IOException e)
                {
                    sopc_wizard_2.log_message(file.getPath(), e.getMessage());
                }
            }
        }
    }

    // The classes whose CLASS node has value at path (the pool lists them).
    public static Vector find_classes(String path, String value)
    {
        Vector classes = new Vector();
        for (int i = 0; i < m_classes.size(); i++)
        {
            sopc_class c = (sopc_class)m_classes.get(i);
            if (c.m_ptf.get_data_by_path(path).equals(value))
                classes.add(c);
        }
        return classes;
    }

    public static sopc_class get_class_by_desc(String description)
    {
        Vector classes = find_classes("description", description);
        return classes.isEmpty() ? null : (sopc_class)classes.get(0);
    }

    public static sopc_class get_class_by_name(String name)
    {
        for (int i = 0; i < m_classes.size(); i++)
            if (((sopc_class)m_classes.get(i)).get_name().equals(name))
                return (sopc_class)m_classes.get(i);
        return null;
    }

    public String get_name() {return m_ptf.get_data();}
    public String get_version() {return m_ptf.get_data_by_path("version");}
    public jptf_2 get_ptf() {return m_ptf;}
    public String get_path() {return m_path.getPath();}
    public String get_program(String kind) {return m_ptf.get_data_by_path("ASSOCIATED_FILES/" + kind);}
}
