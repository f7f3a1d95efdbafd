// Stand-in for the host's wizard framework (sopc_wizard), which cannot be had: the wizard's
// window and its system file. Its WIZARD_UI children are laid out top to bottom: each visible
// part, a checkbox per CHECK, then a button per ACTION and the message area. Written for this
// project from what the wizard calls on it.
package sopc_wizard;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import jptf.jptf_2;

import sopc_ptf.sopc_module;
import sopc_ptf.sopc_system;

public class sopc_ui_frame extends sopc_ui
{
    public sopc_system  m_ptf_system;
    public sopc_module  m_ptf_module;
    HashMap             m_vars     = new HashMap();
    private HashMap     m_actions  = new HashMap();    // action -> JButton
    private HashMap     m_checks   = new HashMap();    // JCheckBox -> CHECK node
    private Vector      m_messages = new Vector();
    private JPanel      m_panel;
    private JEditorPane m_message_area;
    private JFrame      m_window;

    public JFrame get_window() {return m_window;}
    public void add_message(sopc_message message) {m_messages.add(message);}
    protected boolean process_keystroke(KeyEvent ke) {return false;}

    public void set_action_enable(String action, boolean enable)
    {
        JButton button = (JButton)m_actions.get(action);
        if (button != null)
            button.setEnabled(enable);
    }

    public void enable_ui()
    {
        if (m_window != null)
            m_window.repaint();
    }

    // ----------------------------------------------------------------
    // The system file (root arg system_file) and its module (root arg module_name).
    static jptf_2 read_system_file(String file_name) throws IOException
    {
        jptf_2 root = new jptf_2(null, "", "")
        {
            protected jptf_2 make_child(jptf_2 source)
            {
                return source.get_name().equals("SYSTEM") ? new sopc_system(this, source.get_data()) : super.make_child(source);
            }
        };
        root.read_ptf(new FileReader(file_name));
        return root;
    }

    void load_system() throws IOException
    {
        jptf_2 root = read_system_file(get_root_arg("system_file"));
        m_ptf_system = (sopc_system)root.get_child_by_path("SYSTEM");
        m_ptf_module = (m_ptf_system == null) ? null : m_ptf_system.get_any_module_by_name(get_root_arg("module_name"));
        if (m_ptf_module == null)
            throw new IOException("no module " + get_root_arg("module_name") + " in " + get_root_arg("system_file"));
        set_var_node("MOD", m_ptf_module);
    }

    static void write_ptf_file(jptf_2 root, String file_name)
    {
        try
        {
            root.write_ptf(new FileWriter(file_name));
        }
        catch (IOException e)
        {
            sopc_wizard_2.log_message(file_name, e.getMessage());
        }
    }

    // ----------------------------------------------------------------
    // Builds the buttons, initializes each part, then lays the window's content out.
    protected void initialize()
    {
        super.initialize();
        m_panel = new JPanel();
        m_panel.setLayout(new BoxLayout(m_panel, BoxLayout.Y_AXIS));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (int i = 0; i < get_child_count(); i++)
        {
            sopc_node node = get_child_node(i);
            if (node.get_name().equals("ACTION"))
            {
                JButton button = new JButton(node.get_assignment("title", node.get_data()));
                button.addActionListener(e -> post_event(node.get_data()));
                m_actions.put(node.get_data(), button);
                buttons.add(button);
            }
        }
        for (int i = 0; i < get_child_count(); i++)
        {
            sopc_node node = get_child_node(i);
            if (node instanceof sopc_ui)
            {
                sopc_ui ui = (sopc_ui)node;
                ui.initialize();
                if (ui.m_visible && ui.m_component != null)
                    m_panel.add(ui.m_component);
            }
            else if (node.get_name().equals("CHECK"))
            {
                JCheckBox box = new JCheckBox(node.get_assignment("title"));
                box.addActionListener(e ->
                {
                    m_ptf_module.add_child_data(node.get_assignment("path"), box.isSelected() ? "1" : "0");
                    post_event(node.get_assignment("action"));
                });
                m_checks.put(box, node);
                m_panel.add(box);
            }
        }
        buttons.setMaximumSize(new Dimension(Integer.MAX_VALUE, buttons.getPreferredSize().height));
        m_panel.add(buttons);
        for (int i = 0; i < m_panel.getComponentCount(); i++)
            ((JComponent)m_panel.getComponent(i)).setAlignmentX(0);
        m_message_area = new JEditorPane("text/html", "");
        m_message_area.setEditable(false);
        JScrollPane messages = new JScrollPane(m_message_area);
        messages.setPreferredSize(new Dimension(500, 90));
        messages.setAlignmentX(0);
        m_panel.add(messages);
    }

    // The parts of the window: the children that are sopc_ui.
    private Vector get_parts()
    {
        return get_children_of(sopc_ui.class);
    }

    // Each part takes its values from the system again, and so does each CHECK.
    void update_from_system()
    {
        Vector parts = get_parts();
        for (int i = 0; i < parts.size(); i++)
            ((sopc_ui)parts.get(i)).update_from_source();
        m_checks.forEach((box, node) ->
            ((JCheckBox)box).setSelected(m_ptf_module.get_data_by_path(((sopc_node)node).get_assignment("path")).equals("1")));
    }

    void show_window()
    {
        m_window = new JFrame(get_assignment("title"));
        m_window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        m_window.getContentPane().add(m_panel);
        KeyEventDispatcher keys = ke -> ke.getComponent() != null && SwingUtilities.getRoot(ke.getComponent()) == m_window && process_keystroke(ke);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keys);
        m_window.addWindowListener(new WindowAdapter()
        {
            public void windowClosed(WindowEvent e)
            {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keys);
            }
        });
        // Parts whose size is not known before they are filled share what is left.
        Dimension size = m_panel.getPreferredSize();
        m_panel.setPreferredSize(new Dimension(Math.max(size.width, 760), Math.max(size.height, 640)));
        m_window.pack();
        m_window.setLocationRelativeTo(null);
        m_window.setVisible(true);
    }

    // ----------------------------------------------------------------
    // "save" and "load" (or "!save", "!load") write and read the system file; any other action
    // is dispatched at once.
    public void post_event(String action)
    {
        if (action.equals("save") || action.equals("!save"))
            write_ptf_file(m_ptf_system.get_parent(), get_root_arg("system_file"));
        else if (action.equals("load") || action.equals("!load"))
        {
            try
            {
                load_system();
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
            update_from_system();
        }
        else
            process_event(new sopc_event(action));
    }

    // Each part handles the event and adds its messages; wizard_finish saves and closes.
    public void process_event(sopc_event evt)
    {
        m_messages.clear();
        Vector parts = get_parts();
        for (int i = 0; i < parts.size(); i++)
            ((sopc_ui)parts.get(i)).process_event(evt);
        StringBuilder html = new StringBuilder();
        for (int i = 0; i < m_messages.size(); i++)
            html.append(m_messages.get(i) + "<br>");
        if (m_message_area != null)
            m_message_area.setText("<html><body>" + html + "</body></html>");
        if (evt.get_action().equals("wizard_finish"))
        {
            post_event("save");
            if (m_window != null)
                m_window.dispose();
            else
                for (int i = 0; i < m_messages.size(); i++)
                    System.out.println(m_messages.get(i).toString().replaceAll("<[^>]*>", ""));
        }
    }
}
