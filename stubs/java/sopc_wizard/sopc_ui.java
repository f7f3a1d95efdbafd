// Stand-in for the host's wizard framework (sopc_wizard), which cannot be had: a part of the
// wizard's window, declared in WIZARD_UI. Written for this project from what the wizard calls on
// it.
package sopc_wizard;

import java.awt.Component;
import java.awt.Font;
import java.util.Vector;

import jptf.jptf_2;

public class sopc_ui extends sopc_node
{
    public static Font m_font_prop_plain = new Font("SansSerif", Font.PLAIN, 12);

    boolean   m_initialized = false;
    boolean   m_visible     = true;
    boolean   m_silent      = false;
    Component m_component   = null;

    protected void initialize() {m_initialized = true;}
    public boolean is_initialized() {return m_initialized;}
    public void set_component(Component component) {m_component = component;}
    public void set_visible(boolean visible) {m_visible = visible;}
    public void process_event(sopc_event evt) {}
    public boolean update_from_source() {return false;}
    public void enable_ui() {get_frame().enable_ui();}
    public String wrap_html(String s) {return "<html>" + s + "</html>";}
    public String get_default_context_string() {return "WIZARD_SCRIPT_ARGUMENTS";}
    public jptf_2 get_context_data(String context) {return get_frame().m_ptf_module;}

    public boolean set_silent(boolean silent)
    {
        boolean old_silent = m_silent;
        m_silent = silent;
        return old_silent;
    }

    public sopc_ui_frame get_frame()
    {
        jptf_2 node = this;
        while (node != null && !(node instanceof sopc_ui_frame))
            node = node.get_parent();
        return (sopc_ui_frame)node;
    }

    // ----------------------------------------------------------------
    // Events go to the frame. Without an action, a value of this part changed: unless silent,
    // its DATA section is applied to the context and the frame dispatches "".
    public void post_event(String action)
    {
        get_frame().post_event(action);
    }

    public void post_event()
    {
        if (m_silent)
            return;
        sopc_node data = get_data_section(null);
        if (data != null)
        {
            jptf_2 context = get_context_data("");
            String section = data_section_context(data);
            Vector assignments = new Vector();
            get_assignments(data, "", assignments);
            for (int i = 0; i < assignments.size(); i += 2)
                context.add_child_data(section + assignments.get(i), (String)assignments.get(i + 1));
        }
        get_frame().post_event("");
    }

    protected sopc_node get_data_section(sopc_node state)
    {
        return (state == null) ? null : (sopc_node)state.get_child_by_path("DATA");
    }

    // True when every assignment of data, under section when given, equals the ptf's value.
    public boolean copy_ptf_to_ui(sopc_ui ui, jptf_2 ptf, jptf_2 data, String section, boolean exact)
    {
        Vector assignments = new Vector();
        get_assignments(data, "", assignments);
        String prefix = section.equals("") ? "" : section + "/";
        for (int i = 0; i < assignments.size(); i += 2)
            if (!ptf.get_data_by_path(prefix + assignments.get(i)).equals(assignments.get(i + 1)))
                return false;
        return true;
    }

    // A DATA without subsections holds assignments of the default context.
    private String data_section_context(sopc_node data)
    {
        return (data instanceof sopc_data && ((sopc_data)data).has_subsection()) ? "" : get_default_context_string() + "/";
    }

    // Adds the path and value of each assignment under node to assignments.
    private static void get_assignments(jptf_2 node, String path, Vector assignments)
    {
        for (int i = 0; i < node.get_child_count(); i++)
        {
            jptf_2 child = node.get_child(i);
            if (child.get_child_count() == 0)
            {
                assignments.add(path + child.get_name());
                assignments.add(child.get_data());
            }
            else
                get_assignments(child, path + child.get_name() + (child.get_data().equals("") ? "" : " " + child.get_data()) + "/", assignments);
        }
    }

    // ----------------------------------------------------------------
    // Root args are the controller's; vars are the frame's. A var that nothing set is the
    // system file's top-level node of that name.
    public String get_root_arg(String name)
    {
        Object value = sopc_wizard_2.m_controller.m_root_args.get(name);
        return (value == null) ? "" : (String)value;
    }

    public void set_root_arg(String name, String value)
    {
        sopc_wizard_2.m_controller.m_root_args.put(name, value);
    }

    public jptf_2 get_var_node(String name)
    {
        sopc_ui_frame frame = get_frame();
        jptf_2 node = (jptf_2)frame.m_vars.get(name);
        if (node == null && frame.m_ptf_system != null)
            node = frame.m_ptf_system.get_parent().get_child_by_path(name);
        return node;
    }

    public void set_var_node(String name, jptf_2 node)
    {
        get_frame().m_vars.put(name, node);
    }

    public String get_var_string(String path)
    {
        int slash = path.indexOf('/');
        jptf_2 node = get_var_node((slash == -1) ? path : path.substring(0, slash));
        if (node == null)
            return "";
        return (slash == -1) ? node.get_data() : node.get_data_by_path(path.substring(slash + 1));
    }
}
