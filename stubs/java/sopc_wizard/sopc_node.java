// Stand-in for the host's wizard framework (sopc_wizard), which cannot be had: a node of a
// WIZARD_UI tree. Copying a WIZARD_UI makes a node with a java_class assignment an instance of
// that class, ITEM a sopc_item, DATA a sopc_data and anything else a sopc_node.
package sopc_wizard;

import jptf.jptf_2;

public class sopc_node extends jptf_2
{
    public sopc_node()
    {
        super(null, "", "");
    }

    protected jptf_2 make_child(jptf_2 source)
    {
        String java_class = source.get_data_by_path("java_class");
        sopc_node node;
        try
        {
            if (!java_class.equals(""))
                node = (sopc_node)Class.forName(java_class).getDeclaredConstructor().newInstance();
            else if (source.get_name().equals("ITEM"))
                node = new sopc_item();
            else if (source.get_name().equals("DATA"))
                node = new sopc_data();
            else
                node = new sopc_node();
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException("cannot make " + java_class, e);
        }
        node.m_parent = this;
        node.m_name   = source.get_name();
        node.m_data   = source.get_data();
        return node;
    }

    public sopc_node get_child_node(int i) {return (sopc_node)get_child(i);}
    public String get_assignment(String name) {return get_assignment(name, "");}

    public String get_assignment(String name, String default_value)
    {
        jptf_2 node = get_child_by_path(name);
        return (node == null) ? default_value : node.get_data();
    }

    // "NAME data" components from the top of the UI tree down to this node, joined by '/'.
    public String get_path_to_root()
    {
        String path = "";
        for (jptf_2 node = this; node != null && !node.get_name().equals(""); node = node.get_parent())
        {
            String component = node.get_name() + (node.get_data().equals("") ? "" : " " + node.get_data());
            path = path.equals("") ? component : component + "/" + path;
        }
        return path;
    }
}
