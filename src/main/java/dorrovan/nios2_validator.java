/*
 * Checks a processor module's system setup each time an event reaches it, and posts warnings and
 * errors to the wizard frame's message list. process_event finds the module bound to "MOD". When
 * that module belongs to a system, it runs six checks in a fixed order: reset addresses in
 * volatile memory, shared reset or exception addresses between CPUs, changed offsets on a lone
 * CPU, unconnected IRQs for three peripheral classes, memory slaves of one module with different
 * base addresses, and custom-instruction clocks. Only the clock check changes the system; the
 * others only add messages. The path helpers turn a "module/slave" string into the "MODULE x/SLAVE
 * y" form that system.get_data_by_path reads.
 */
package dorrovan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import jptf.jptf_2;

import sopc_library.sopc_class;

import sopc_ptf.sopc_master;
import sopc_ptf.sopc_module;
import sopc_ptf.sopc_slave;
import sopc_ptf.sopc_system;

import sopc_wizard.sopc_event;
import sopc_wizard.sopc_message;
import sopc_wizard.sopc_ui;
import sopc_wizard.sopc_wizard_2;

/**
 * Works as a hidden property-sheet page whose only effect comes through process_event.
 */
public class nios2_validator extends sopc_ui {

    //////
    // Property sheet handling:

    protected void initialize() {
        super.initialize();
        // Hides this page, so the checks run with nothing shown to the user.
        set_visible(false);
    }

    public void process_event(sopc_event evt) {
        jptf_2 moduleNode = get_var_node("MOD");
        // A null or non-module node fails instanceof, so no check runs and the event still goes on
        // to the superclass.
        if (moduleNode instanceof sopc_module) {
            sopc_module m = (sopc_module) moduleNode;
            sopc_system s = m.get_sopc_system();
            // Every check reads data through the owning system, so all six are skipped when the
            // module has none.
            if (s != null) {
                warn_about_cpu_reset_addresses_in_volatile_memory(s);
                warn_about_multi_cpu_exception_and_reset_address_overlaps(s);
                warn_about_single_cpu_with_modified_reset_address(s);
                warn_about_unconnected_interrupts_for_hal_peripherals(m);
                warn_about_mismatched_slave_base_addresses(m);
                ensure_custom_instructions_use_same_clock_as_cpu(m);
            }
        } 
        // Runs after the checks, whether or not they ran, so the superclass sees the event only
        // once the messages are posted.
        super.process_event(evt);
    }

    /**
     * Warns only when both tests hold: the reset slave is not flagged nonvolatile, and its module
     * is writable with blank contents. A slave whose Is_Nonvolatile_Storage is "1" is never
     * flagged, even if its contents are blank.
     */
    private void warn_about_cpu_reset_addresses_in_volatile_memory(sopc_system system) {
        for (int i = 0; i < system.get_cpu_count(); i++) {
            sopc_module cpu = system.get_cpu_by_index(i);
            String reset_slave = cpu.get_wsa_assignment("reset_slave");
            if (!slave_is_nonvolatile_storage(system, reset_slave)
                &&  slave_is_uninitialized_memory(system, reset_slave)) {
                get_frame().add_message(new sopc_message(2,
                    "<b>" + cpu.get_data() + ":</b> " +
                    "The reset address points to volatile memory. " +
                    "Execution of undefined code may occur upon reset."));
            } 
        }
    }

    /**
     * Visits each unordered pair of CPUs once, because j starts at i+1; three CPUs give the pairs
     * (0,1), (0,2) and (1,2).
     */
    private void warn_about_multi_cpu_exception_and_reset_address_overlaps(sopc_system system) {
        for (int i = 0; i < system.get_cpu_count(); i++) {
            sopc_module cpu1 = system.get_cpu_by_index(i);
            String reset_slave1 = get_reset_slave_path(system, cpu1);       
            String excp_slave1 = get_exception_slave_path(system, cpu1);       
            // Offsets that are missing or can't be parsed become -1, so two such CPUs on the same
            // slave path compare as equal.
            long reset_offset1 = get_reset_offset(system, cpu1);
            long excp_offset1 = get_exception_offset(system, cpu1);
            for (int j=i+1; j < system.get_cpu_count(); j++) {
                sopc_module cpu2 = system.get_cpu_by_index(j);
                String reset_slave2 = get_reset_slave_path(system, cpu2);       
                String excp_slave2 = get_exception_slave_path(system, cpu2);       
                long reset_offset2 = get_reset_offset(system, cpu2);
                long excp_offset2 = get_exception_offset(system, cpu2);
                // An address matches only when both the slave path and the offset are equal; the
                // same offset on different slaves is not a clash.
                if ((reset_slave1.equals(reset_slave2)) && (reset_offset1 == reset_offset2)) {
                    get_frame().add_message(new sopc_message(2,
                        "<b>" + cpu1.get_data() + "</b> and " +
                        "<b>" + cpu2.get_data() + "</b> " +
                        "use the same reset address."));
                }
                if ((excp_slave1.equals(excp_slave2)) && (excp_offset1 == excp_offset2)) {
                    get_frame().add_message(new sopc_message(2,
                        "<b>" + cpu1.get_data() + "</b> and " +
                        "<b>" + cpu2.get_data() + "</b> " +
                        "use the same exception address."));
                }
                // Checks both directions: cpu1's reset against cpu2's exception, and cpu2's reset
                // against cpu1's exception. Either match gives one message.
                if (((reset_slave1.equals(excp_slave2)) && (reset_offset1 == excp_offset2))
                    || ((reset_slave2.equals(excp_slave1)) && (reset_offset2 == excp_offset1))) {
                    String cpu1_name, cpu2_name;
                    // Tests the first direction again only to order the names in the message. If
                    // both directions match, only cpu1's reset against cpu2's exception is
                    // reported.
                    if ((reset_slave1.equals(excp_slave2)) && (reset_offset1 == excp_offset2)) {
                        cpu1_name = cpu1.get_data();
                        cpu2_name = cpu2.get_data();
                    } else {
                        cpu1_name = cpu2.get_data();
                        cpu2_name = cpu1.get_data();
                    }
                    get_frame().add_message(new sopc_message(1,
                        "<b>" + cpu1_name + "</b> reset address and " +
                        "<b>" + cpu2_name + "</b> exception address are the same. " +
                        "All CPU reset and exception addresses must be unique."));
                }
            }
        }
    }


    private void warn_about_single_cpu_with_modified_reset_address(sopc_system system) {
        // Zero CPUs or several CPUs return at once; the multi-CPU case is covered by the pairwise
        // check above.
        if (system.get_cpu_count() != 1) return;

        sopc_module cpu = system.get_cpu_by_index(0);
        long defaultResetOffset = 0;
        // These defaults serve both as fallbacks when parsing and as the values to compare
        // against, so a missing or unparsable setting counts as unchanged. An exc_offset that
        // parses to 0x100 differs from 0x20 and gives the warning.
        long defaultExceptionOffset = 0x20;

        String resetOffsetString = cpu.get_wsa_assignment("reset_offset");
        String excOffsetString = cpu.get_wsa_assignment("exc_offset");
        long resetOffset = sopc_wizard_2.parse_long(resetOffsetString, defaultResetOffset);
        long excOffset = sopc_wizard_2.parse_long(excOffsetString, defaultExceptionOffset);

        // A legacy_sdk_support value of "1" turns the warning off, even when the offsets differ.
        if (!cpu.get_wsa_assignment("legacy_sdk_support").equals("1"))
            if ((resetOffset != defaultResetOffset)
                || (excOffset != defaultExceptionOffset))
                get_frame().add_message(new sopc_message(2,
                    "<b>" + cpu.get_data() + ":</b> "
                    + "Changing the default reset address or exception address creates regions of unusable memory. "
                    + "Do not change the default addresses unless you are creating a system with multiple CPUs. "
                    + "See the Nios II Software Developer's Handbook."));
    }


    // These deal with the situation where we warn the user if their 
    // system attempts to use standard hal driver but doesn't have an interruptor.
    /////////////////////////////////////////////////////////////////////////////////
    void warn_about_unconnected_interrupts_for_hal_peripherals(sopc_module m) {

        // Each class name is checked on its own, and each one gives one message per unconnected
        // slave.
        warn_about_unconnected_interrupts_for_hal_peripheral(m, "altera_avalon_jtag_uart");
        warn_about_unconnected_interrupts_for_hal_peripheral(m, "altera_avalon_uart");
        warn_about_unconnected_interrupts_for_hal_peripheral(m, "altera_avalon_timer");
    }      


    /**
     * Reads the IRQ that each slave of the class, reachable from the module's data master, assigns
     * to that master. An empty value or "NC" counts as unconnected.
     */
    private void warn_about_unconnected_interrupts_for_hal_peripheral(sopc_module m, String classname) {
        sopc_master master = m.get_data_master();
        Vector peripherals = get_slaves_of_class(master, classname);
        for (Iterator j = peripherals.iterator(); j.hasNext();) { 
            sopc_slave slave = (sopc_slave) j.next();
            String irq = slave.get_irq_assignment_for_master(master.get_full_name());
            if (irq.equals("") || irq.equals("NC")) {
                String moduleData = slave.get_parent_module().get_data();
                get_frame().add_message(new sopc_message(
                    2,
                    "The IRQ for <b>" + moduleData + "</b> is not connected to <b>"
                    + m.get_data() + "</b>."));
            } 
        }
    }

    /**
     * Gathers the enabled memory slaves that have a base address and are reached through any of
     * m's masters, grouped by owning module. It then reports, as an error, each pair in one module
     * that shares an address group but has different base addresses.
     */
    private void warn_about_mismatched_slave_base_addresses(sopc_module m) {
        // get all slaves mastered by m. check each slave to
        // see if its base address is different than any other
        // slave mastered by this CPU.

        HashMap hm = new HashMap();

        double versionNumber = 0.0;
        try {
            // If VERSION/number can't be parsed, versionNumber stays 0.0, which is below 5.0, so
            // the upgrade message is posted and the base-address check is skipped.
            versionNumber = Double.parseDouble(get_var_string("VERSION/number"));
        } catch (NumberFormatException e) {
        }

        if (versionNumber < 5.0) {
            get_frame().add_message(new sopc_message(
                1,
                "<b>" + m.get_data() + "</b>: " 
                + "Nios II 5.0 requires Quartus Prime 5.0 to function.  Please upgrade before proceeding."));
            return;          
        }

        for (Iterator i = m.get_masters().iterator(); i.hasNext(); ) {
            sopc_master master = (sopc_master) i.next();
            Vector connectedSlaves = master.get_connected_slaves(); 
            for (int j = 0; j < connectedSlaves.size(); j++) {
                sopc_slave s = (sopc_slave) connectedSlaves.get(j);
                if (s.is_memory()) {
                    sopc_module owner = s.get_parent_module();
                    if (owner.is_enabled() && s.has_base_address()) {
                        // One list per owning module, made the first time a slave of that module
                        // is seen.
                        ArrayList memories = (ArrayList) hm.get(owner);
                        if (memories == null) {
                            memories = new ArrayList();
                            hm.put(owner, memories);
                        }
                        // A slave reached through two of m's masters is stored once, so it is
                        // never compared with itself.
                        if (!memories.contains(s)) {
                            memories.add(s);
                        }
                    }
                }
            }
        }

        // the map contains all memory slaves that are mastered by this CPU,
        // grouped by their module. Iterate it and check for base address
        // differences in any slave that shares the same address group.

        for (Iterator i = hm.keySet().iterator(); i.hasNext();) {
            sopc_module moduleMastered = (sopc_module)  i.next();
            ArrayList memories = (ArrayList) hm.get(moduleMastered);

            // The j + 1 bound skips modules with a single slave. Each pair is compared once, so
            // three slaves give three comparisons.
            for (int j = 0; j + 1 < memories.size(); j++) {
                sopc_slave slave1 = (sopc_slave) memories.get(j);
                for (int k = j + 1; k < memories.size(); k++) {
                    sopc_slave slave2 =  (sopc_slave) memories.get(k);

                    // check address group
                    if (slave1.get_address_group() == slave2.get_address_group()) {
                        // check if these slaves are at different base addresses.
                        if (slave1.get_base_address_value() != slave2.get_base_address_value()) {

                            get_frame().add_message(new sopc_message(
                                1,
                                "<b>" + moduleMastered.get_data() + "</b>: " 
                                + "Slaves <b>" + slave1.get_data() + "</b> and "
                                + "<b>" + slave2.get_data() 
                                + "</b> must have the same base address when mastered by "
                                + "<b>" + m.get_data() + "</b>."));
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans every slave in the master's system and keeps those whose parent module has a class
     * with this name and that is_ultimately_mastered_by accepts for this master. Modules with no
     * class are skipped, and the Vector may be empty.
     */
    private Vector get_slaves_of_class(sopc_master master, String classname) {
        Vector slaves = new Vector();
        sopc_module moduleMastering = master.get_parent_module();
        sopc_system system = moduleMastering.get_sopc_system();
        for (int i = 0; i < system.get_slave_count(); i++) {
            sopc_slave slave = system.get_slave_by_index(i);
            sopc_class slaveClass = slave.get_parent_module().get_sopc_class();
            if (slaveClass != null) {
                if (slaveClass.get_name().equals(classname)) {
                    if (slave.is_ultimately_mastered_by(master, true)) {
                        slaves.add(slave);
                    }
                }
            }
        }
        return slaves;
    }
    
    /**
     * Copies the CPU's clock source onto each module behind the master named
     * custom_instruction_master. A CPU without that master is left as it is, and modules that
     * already match are not written.
     */
    private void ensure_custom_instructions_use_same_clock_as_cpu(sopc_module cpu) {
    	// All modules connected to the custom_instruction_master must mirror the
    	// clock selection of the CPU.  
    	
    	String clockSource = cpu.get_clock_source();
    	sopc_master master;
    	
    	// Returns when the CPU has no master of this name.
    	master = cpu.get_master_by_name("custom_instruction_master");
    	if (master == null) return;

    	Vector connectedSlaves = master.get_connected_slaves();
    	for (int i = 0; i < connectedSlaves.size(); i++) {
    		sopc_slave slave = (sopc_slave) connectedSlaves.get(i);
    		sopc_module m = slave.get_parent_module();
    		if (!m.get_clock_source().equals(clockSource)) {
    			m.set_clock_source(clockSource);
    		}
    	}    
    }
    
    boolean slave_is_nonvolatile_storage(sopc_system system, String full_path) {
        // Turns "onchip_ram/s1" into "MODULE onchip_ram/SLAVE s1", so the lookup reads that
        // slave's SYSTEM_BUILDER_INFO.
        full_path = "MODULE " + full_path; 
        full_path = full_path.replaceAll("/", "/SLAVE ");
        String value = system.get_data_by_path(
            full_path + "/SYSTEM_BUILDER_INFO/Is_Nonvolatile_Storage").trim();
        // Any value other than empty or "0" counts as nonvolatile, so a missing entry counts as
        // volatile.
        if (!value.equals("") && !value.equals("0"))
            return true;
        return false;
    }

    /**
     * Returns true if the module owning this slave is writeable and its
     * contents are blank ie: have not been specified by the user. This is
     * determined by looking at the two wizsa entries called 'Writeable' and
     * 'Kind' for the corresponding module.
     * 
     * @return true when the memory is writeable and the contents are blank,
     *         false otherwise
     */
    boolean slave_is_uninitialized_memory(sopc_system system, String full_path) {
        full_path = "MODULE " + full_path;
        // Removes everything from the first slash on, so "MODULE onchip_ram/s1" becomes "MODULE
        // onchip_ram", and the settings are read from the module rather than the slave.
        full_path = full_path.replaceAll("/.*", "");

        String value = system.get_data_by_path(
            full_path + "/WIZARD_SCRIPT_ARGUMENTS/Writeable").trim();
        // Only an explicit "0" counts as read-only; an empty Writeable entry moves on to the
        // contents test.
        if (value.equals("0"))
            return false;

        value = system.get_data_by_path(
            full_path + "/WIZARD_SCRIPT_ARGUMENTS/CONTENTS/Kind").trim();
        // A missing Kind is treated the same as "blank", so memory without contents settings
        // counts as uninitialized.
        if (value.equals("") || value.equals("blank"))
            return true;
        return false;
    }

    String get_reset_slave_path(sopc_system system, sopc_module module) {
        // Returns the raw "module/slave" path as stored in the CPU's wizard arguments, without
        // resolving it through the system.
        return module.get_wsa_assignment("reset_slave");
    }

    String get_exception_slave_path(sopc_system system, sopc_module module) {
        return module.get_wsa_assignment("exc_slave");
    }

    long get_reset_offset(sopc_system system, sopc_module module) {
        // Uses -1 as the fallback, and the pairwise overlap check compares against that value.
        return get_wsa_assignment_as_long(module, "reset_offset", -1);
    }

    long get_exception_offset(sopc_system system, sopc_module module) {
        return get_wsa_assignment_as_long(module, "exc_offset", -1);
    }

    private long get_wsa_assignment_as_long(sopc_module module,
        String wsa, long defaultValue) {
        // Delegates to sopc_wizard_2.parse_long, passing defaultValue as its fallback.
        return sopc_wizard_2.parse_long(
            module.get_wsa_assignment(wsa), defaultValue);
    }

    long get_slave_base_address(sopc_system system, String full_path) {
        full_path = "MODULE " + full_path;
        // Builds the same "MODULE x/SLAVE y" path as slave_is_nonvolatile_storage and returns -1
        // when Base_Address can't be parsed.
        full_path = full_path.replaceAll("/", "/SLAVE ");
        return sopc_wizard_2.parse_long(system.get_data_by_path(full_path 
            + "/SYSTEM_BUILDER_INFO/Base_Address"), -1);
    }

}
