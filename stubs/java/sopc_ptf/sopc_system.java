// Stand-in for the host's system model (sopc_ptf), which cannot be had: the SYSTEM section of a
// system PTF file. Written for this project from what the wizard calls on it.
package sopc_ptf;

import java.util.Vector;

import jptf.jptf_2;

public class sopc_system extends jptf_2
{
    public sopc_system(jptf_2 parent, String name)
    {
        super(parent, "SYSTEM", name);
    }

    protected jptf_2 make_child(jptf_2 source)
    {
        if (source.get_name().equals("MODULE"))
            return new sopc_module(this, source.get_data());
        return super.make_child(source);
    }

    // ----------------------------------------------------------------
    // The modules, only the CPUs (SYSTEM_BUILDER_INFO/Is_CPU "1") when cpus_only.
    private Vector get_modules(boolean cpus_only)
    {
        Vector modules = get_children_of(sopc_module.class);
        if (cpus_only)
            modules.removeIf(module -> !((sopc_module)module).get_sbi_assignment("Is_CPU").equals("1"));
        return modules;
    }

    public int get_module_count() {return get_modules(false).size();}
    public sopc_module get_module_by_index(int i) {return (sopc_module)get_modules(false).get(i);}
    public int get_cpu_count() {return get_modules(true).size();}
    public sopc_module get_cpu_by_index(int i) {return (sopc_module)get_modules(true).get(i);}
    public void delete_module(sopc_module module) {delete_ptf(module);}

    public sopc_module get_any_module_by_name(String name)
    {
        jptf_2 module = get_child_by_path("MODULE " + name);
        return (module instanceof sopc_module) ? (sopc_module)module : null;
    }

    // ----------------------------------------------------------------
    // All modules' slaves, in order.
    private Vector get_slaves()
    {
        Vector slaves = new Vector();
        Vector modules = get_modules(false);
        for (int i = 0; i < modules.size(); i++)
            slaves.addAll(((sopc_module)modules.get(i)).get_children_of(sopc_slave.class));
        return slaves;
    }

    public int get_slave_count() {return get_slaves().size();}
    public sopc_slave get_slave_by_index(int i) {return (sopc_slave)get_slaves().get(i);}
}
