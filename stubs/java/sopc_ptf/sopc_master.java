// Stand-in for the host's system model (sopc_ptf), which cannot be had: a MASTER section of a
// module. Written for this project from what the wizard calls on it.
package sopc_ptf;

import java.util.Vector;

import jptf.jptf_2;

public class sopc_master extends jptf_2
{
    sopc_master(jptf_2 parent, String name)
    {
        super(parent, "MASTER", name);
    }

    // Takes node's name, data and children, and node's place among parent's children.
    public sopc_master(jptf_2 parent, jptf_2 node)
    {
        super(parent, node.get_name(), node.get_data());
        for (int i = 0; i < node.get_child_count(); i++)
        {
            node.get_child(i).set_parent(this);
            addElement(node.get_child(i));
        }
        int place = parent.indexOf(node);
        if (place != -1)
            parent.set(place, this);
    }

    public sopc_module get_parent_module() {return (sopc_module)get_parent();}
    public String get_full_name() {return get_parent_module().get_data() + "/" + get_data();}
    public String get_bus_type() {return get_data_by_path("SYSTEM_BUILDER_INFO/Bus_Type");}

    // The system's slaves with a MASTERED_BY entry for this master.
    public Vector get_connected_slaves()
    {
        Vector slaves = new Vector();
        sopc_system system = get_parent_module().get_sopc_system();
        for (int i = 0; system != null && i < system.get_slave_count(); i++)
        {
            sopc_slave slave = system.get_slave_by_index(i);
            if (slave.is_ultimately_mastered_by(this, true))
                slaves.add(slave);
        }
        return slaves;
    }
}
