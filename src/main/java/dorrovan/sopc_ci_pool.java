/*
 * Lists, as a library tree, the classes whose default slave bus type is the custom-instruction
 * type, minus the multiply and divide classes; the generic custom-instruction class is held aside
 * in m_import for the import action instead. On initialize the pool hands itself to a dorrovan_2
 * frame, fills the tree and disables adding until a leaf is picked. Selecting a tree node sets or
 * clears the selected_instruction_class root argument and toggles the add action; adding calls
 * back into the frame's add_instruction_from_class. update_pool clears and refills the same root
 * node after edits and imports.
 */
package dorrovan;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

import sopc_library.sopc_class;

import sopc_wizard.sopc_ui_frame;
import sopc_wizard.sopc_ui_pool;

/**
 * Library tree of custom instruction classes for dorrovan_2, which it calls back for adds and
 * which rebuilds it after edits and imports.
 */
public class sopc_ci_pool extends sopc_ui_pool
{
    public final String CUSTOM_INSTRUCTION = "nios_custom_instruction";
    /**
     * Set only as a side effect of add_everything, so it is null until that runs and stays null
     * when the generic custom-instruction class is not found.
     */
    public sopc_class m_import = null;

    public void initialize()
    {
                super.initialize();

                sopc_ui_frame frame = get_frame();
                if (frame != null && frame instanceof dorrovan_2) ((dorrovan_2)frame).set_ci_pool(this);
        sopc_ui_pool.SPPTreeNode top = new sopc_ui_pool.SPPTreeNode(this, "Library");
        add_everything(top);
        CreateTreeControl(top);
                m_tree.addTreeWillExpandListener(new ci_tree_will_expand_listner());

        frame.set_action_enable("instruction_add", false);
        frame.set_action_enable("instruction_import", m_add_enabled);
    }

    public void update_pool()
    {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_tree.getModel().getRoot();
        node.removeAllChildren();
        add_everything(node);
        ((DefaultTreeModel) m_tree.getModel()).reload();
        for (int i=0; i<m_tree.getRowCount(); i++)
         m_tree.expandRow(i);
    }

    public void add_everything(DefaultMutableTreeNode root)
    {
        Vector class_list = build_class_list(null, "MODULE_DEFAULTS/SLAVE/SYSTEM_BUILDER_INFO/Bus_Type", CUSTOM_INSTRUCTION, false);
        // After a remove the later elements shift down one slot, so i-- makes the next pass read
        // the element that moved into the freed slot; the three names differ, so at most one check
        // matches per element.
        for(int i=0; i< class_list.size(); i++)
        {
            sopc_class cls = (sopc_class)class_list.get(i);
            if(cls.get_name().equals("altera_nios_multiply")) class_list.remove(i--);
            if(cls.get_name().equals("altera_nios_custom_instr_divide")) class_list.remove(i--);
            if(cls.get_name().equals("altera_nios_custom_instruction")) {m_import=cls; class_list.remove(i--);}
        }
        add_class_list((sopc_ui_pool.SPPTreeNode)root, class_list, new ImageIcon("memory.gif"));
    }

    public void add_selected_component()
    {
        sopc_class selected_class = get_selected_class();
        if (selected_class != null) {
          ((dorrovan_2)get_frame()).add_instruction_from_class(selected_class);
        }
    }

    public void valueChanged(TreeSelectionEvent e)
    {
        boolean    is_leaf_selected = false;
        TreePath   selPath = e.getNewLeadSelectionPath();

        // Cleared first so a non-leaf, empty or disabled selection leaves no stale class for a
        // later instruction_add.
        set_root_arg("selected_instruction_class", "");
        if (selPath != null)
        {
            sopc_ui_pool.SPPTreeNode node = (sopc_ui_pool.SPPTreeNode) selPath.getLastPathComponent();
            if (node.isLeaf() && m_add_enabled) 
            {
                is_leaf_selected = true;
                // Cache - class
                sopc_class cls = sopc_class.get_class_by_desc((String)node.getUserObject());
                if (cls != null)
                    set_root_arg("selected_instruction_class", cls.get_name());
            }
        }
        get_frame().set_action_enable("instruction_add", is_leaf_selected);
        enable_ui();
    }
        
    /**
     * Vetoes every expand and collapse request, so the user cannot open or close tree nodes.
     */
    class ci_tree_will_expand_listner implements TreeWillExpandListener
    {
        public void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException
        {
            throw new ExpandVetoException(e);
        }

        public void treeWillCollapse(TreeExpansionEvent e) throws ExpandVetoException
        {
            throw new ExpandVetoException(e);
        }
    }
        
}
