// Stand-in for the host's system model (sopc_ptf), which cannot be had: a MODULE section of a
// system. Written for this project from what the wizard calls on it.
package sopc_ptf;

import java.util.Vector;

import jptf.jptf_2;

import sopc_library.sopc_class;

public class sopc_module extends jptf_2
{
    public sopc_module(jptf_2 parent, String name)
    {
        super(parent, "MODULE", name);
    }

    // A deep copy of source, not yet added to parent.
    public sopc_module(jptf_2 parent, sopc_module source)
    {
        this(parent, source.get_data());
        for (int i = 0; i < source.get_child_count(); i++)
            addElement(copy_child(source.get_child(i)));
    }

    protected jptf_2 make_child(jptf_2 source)
    {
        if (source.get_name().equals("MASTER"))
            return new sopc_master(this, source.get_data());
        if (source.get_name().equals("SLAVE"))
            return new sopc_slave(this, source.get_data());
        return super.make_child(source);
    }

    // Sets the class and its version, and copies the class's MODULE_DEFAULTS in.
    public void init_from_class(sopc_class c)
    {
        add_child_data("class", c.get_name());
        add_child_data("class_version", c.get_version());
        jptf_2 defaults = c.get_ptf().get_child_by_path("MODULE_DEFAULTS");
        for (int i = 0; defaults != null && i < defaults.get_child_count(); i++)
            addElement(copy_child(defaults.get_child(i)));
    }

    public String get_sopc_class_name() {return get_data_by_path("class");}
    public sopc_class get_sopc_class() {return sopc_class.get_class_by_name(get_sopc_class_name());}

    public sopc_system get_sopc_system()
    {
        return (get_parent() instanceof sopc_system) ? (sopc_system)get_parent() : null;
    }

    public String get_sbi_assignment(String name) {return get_data_by_path("SYSTEM_BUILDER_INFO/" + name);}
    public String get_wsa_assignment(String name) {return get_data_by_path("WIZARD_SCRIPT_ARGUMENTS/" + name);}
    public void set_wsa_assignment(String name, String value) {add_child_data("WIZARD_SCRIPT_ARGUMENTS/" + name, value);}
    public boolean is_enabled() {return !get_sbi_assignment("Is_Enabled").equals("0");}
    public String get_clock_source() {return get_sbi_assignment("Clock_Source");}
    public void set_clock_source(String clock) {add_child_data("SYSTEM_BUILDER_INFO/Clock_Source", clock);}

    // ----------------------------------------------------------------
    public Vector get_masters()
    {
        return get_children_of(sopc_master.class);
    }

    public int get_master_count() {return get_masters().size();}
    public sopc_master get_master_by_index(int i) {return (sopc_master)get_masters().get(i);}
    public sopc_master get_data_master() {return get_master_by_name("data_master");}

    public sopc_master get_master_by_name(String name)
    {
        jptf_2 master = get_child_by_path("MASTER " + name);
        return (master instanceof sopc_master) ? (sopc_master)master : null;
    }

    public sopc_slave get_slave_by_name(String name)
    {
        jptf_2 slave = get_child_by_path("SLAVE " + name);
        return (slave instanceof sopc_slave) ? (sopc_slave)slave : null;
    }
}
