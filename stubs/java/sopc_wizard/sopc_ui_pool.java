// Stand-in for the host's wizard framework (sopc_wizard), which cannot be had: a tree of the
// library's component classes, a leaf each labelled with the class's description. Written for
// this project from what the wizard calls on it.
package sopc_wizard;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import sopc_library.sopc_class;

public class sopc_ui_pool extends sopc_ui implements TreeSelectionListener
{
    public static class SPPTreeNode extends DefaultMutableTreeNode
    {
        public SPPTreeNode(sopc_ui_pool pool, String label) {super(label);}
    }

    public JTree   m_tree;
    public boolean m_add_enabled = true;

    public void valueChanged(TreeSelectionEvent e) {}
    public void add_selected_component() {}

    // An expanded tree; a leaf's label can be dragged onto a table, and a double-click on a leaf
    // adds its class.
    public void CreateTreeControl(SPPTreeNode top)
    {
        m_tree = new JTree(new DefaultTreeModel(top));
        for (int i = 0; i < m_tree.getRowCount(); i++)
            m_tree.expandRow(i);
        m_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        m_tree.setDragEnabled(true);
        m_tree.addTreeSelectionListener(this);
        m_tree.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                TreePath path = m_tree.getPathForLocation(e.getX(), e.getY());
                if (e.getClickCount() == 2 && path != null && ((DefaultMutableTreeNode)path.getLastPathComponent()).isLeaf())
                    add_selected_component();
            }
        });
        JScrollPane pane = new JScrollPane(m_tree);
        pane.setPreferredSize(new Dimension(500, 140));
        set_component(pane);
    }

    public Vector build_class_list(String group, String path, String value, boolean sorted)
    {
        return sopc_class.find_classes(path, value);
    }

    public void add_class_list(SPPTreeNode parent, Vector classes, Icon icon)
    {
        for (int i = 0; i < classes.size(); i++)
            parent.add(new SPPTreeNode(this, ((sopc_class)classes.get(i)).get_ptf().get_data_by_path("description")));
    }

    public sopc_class get_selected_class()
    {
        TreePath path = m_tree.getSelectionPath();
        if (path == null || !((DefaultMutableTreeNode)path.getLastPathComponent()).isLeaf())
            return null;
        return sopc_class.get_class_by_desc((String)((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject());
    }
}
