// Stand-in for the host's system model (sopc_ptf), which cannot be had: a SLAVE section of a
// module. Written for this project from what the wizard calls on it.
package sopc_ptf;

import jptf.jptf_2;

import sopc_wizard.sopc_wizard_2;

public class sopc_slave extends jptf_2
{
    sopc_slave(jptf_2 parent, String name)
    {
        super(parent, "SLAVE", name);
    }

    public sopc_module get_parent_module() {return (sopc_module)get_parent();}
    public String get_sbi_assignment(String name) {return get_data_by_path("SYSTEM_BUILDER_INFO/" + name);}
    public void set_sbi_assignment(String name, String value) {add_child_data("SYSTEM_BUILDER_INFO/" + name, value);}
    public String get_base_address() {return get_sbi_assignment("Base_Address");}
    public void set_base_address(String address) {set_sbi_assignment("Base_Address", address);}
    public boolean has_base_address() {return !get_base_address().equals("");}
    public long get_base_address_value() {return sopc_wizard_2.parse_long(get_base_address(), -1);}
    public boolean is_base_locked() {return get_sbi_assignment("Base_Address_Locked").equals("1");}
    public boolean is_memory() {return get_sbi_assignment("Is_Memory_Device").equals("1");}
    public int get_address_group() {return (int)sopc_wizard_2.parse_long(get_sbi_assignment("Address_Group"), 0);}
    public boolean is_enabled() {return !get_sbi_assignment("Is_Enabled").equals("0");}

    // ----------------------------------------------------------------
    // Connections are "MASTERED_BY module/master" sections in SYSTEM_BUILDER_INFO. They are
    // looked up by hand, as their data holds the path separator.
    private jptf_2 get_sbi_entry(String name, String data)
    {
        jptf_2 sbi = get_child_by_path("SYSTEM_BUILDER_INFO");
        for (int i = 0; sbi != null && i < sbi.get_child_count(); i++)
        {
            jptf_2 entry = sbi.get_child(i);
            if (entry.get_name().equals(name) && entry.get_data().equals(data))
                return entry;
        }
        return null;
    }

    public jptf_2 get_master_by_name(String module, String master)
    {
        return get_sbi_entry("MASTERED_BY", module + "/" + master);
    }

    public int get_master_count()
    {
        jptf_2 sbi = get_child_by_path("SYSTEM_BUILDER_INFO");
        int count = 0;
        for (int i = 0; sbi != null && i < sbi.get_child_count(); i++)
            if (sbi.get_child(i).get_name().equals("MASTERED_BY"))
                count++;
        return count;
    }

    public void add_mastered_by(String module, String master)
    {
        if (get_master_by_name(module, master) == null)
        {
            jptf_2 sbi = find_or_build_path("SYSTEM_BUILDER_INFO", true);
            sbi.addElement(new jptf_2(sbi, "MASTERED_BY", module + "/" + master));
        }
    }

    public void add_mastered_by(sopc_master master)
    {
        add_mastered_by(master.get_parent_module().get_data(), master.get_data());
    }

    public void remove_mastered_by(String module, String master)
    {
        jptf_2 entry = get_master_by_name(module, master);
        if (entry != null)
            entry.get_parent().delete_ptf(entry);
    }

    // Bridges are not modelled: the slave is mastered by master when it has the entry.
    public boolean is_ultimately_mastered_by(sopc_master master, boolean through_bridges)
    {
        return get_master_by_name(master.get_parent_module().get_data(), master.get_data()) != null;
    }

    // IRQ_Number of the "IRQ_MASTER full_name" section, "" if none.
    public String get_irq_assignment_for_master(String full_name)
    {
        jptf_2 entry = get_sbi_entry("IRQ_MASTER", full_name);
        return (entry == null) ? "" : entry.get_data_by_path("IRQ_Number");
    }
}
