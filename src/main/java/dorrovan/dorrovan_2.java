package dorrovan;

import java.awt.event.KeyEvent;
import java.util.Iterator;

import javax.swing.JOptionPane;

import jptf.jptf_2;

import sopc_library.sopc_class;

import sopc_ptf.sopc_master;
import sopc_ptf.sopc_module;
import sopc_ptf.sopc_slave;
import sopc_ptf.sopc_system;

import sopc_wizard.sopc_event;
import sopc_wizard.sopc_process;
import sopc_wizard.sopc_ui_wizard;
import sopc_wizard.sopc_wizard_2;
import sopc_wizard.sopc_wizard_standalone;

/**
 * Wizard frame for the custom instructions hosted by one Nios module (m_ptf_module) in its system
 * (m_ptf_system). It handles events from the UI, from playback scripts and from dub scripts, and
 * records events while record mode is on.
 */
public class dorrovan_2 extends sopc_ui_wizard
{
    /**
     * This initializer casts the shared controller to sopc_wizard_standalone, so construction
     * throws ClassCastException under any other controller type. The class section supplies the
     * MODULE_DEFAULTS template used when a custom_instruction_master has to be created.
     */
    jptf_2              m_class_section = ((sopc_wizard_standalone)sopc_wizard_2.m_controller).m_class_section;
    sopc_ci_pool        m_pool;
    sopc_ci_table       m_table;
    sopc_class          m_ci_import_class;
    sopc_class          m_mul_class;
    sopc_master         m_ci_master;
    /**
     * Re-entry guard for add_instruction_from_class. It is set while an instruction is being added
     * and cleared at the end of that method.
     */
    boolean             m_already_adding_ci;
    /**
     * Set by process_dub_script and copied by add_instruction_from_class while dub mode is on.
     */
    sopc_module         m_dub_ci_module;
    static final String FPCI_CLASS_NAME = "altera_nios_custom_instr_floating_point";

    public dorrovan_2()
    {
        // Class discovery runs before any get_class_by_name lookup this wizard makes.
        sopc_class.discover_sopc_components();
        m_ci_import_class = null;
        m_ci_master    = null;
        m_already_adding_ci = false;
        m_dub_ci_module = null;
    }
    public void set_ci_pool(sopc_ci_pool pool) {m_pool = pool;}

    /**
     * Replays the custom instructions of a Nios module. Every system module flagged
     * Is_Custom_Instruction whose name contains the Nios name gets an instruction_add event, plus
     * recorded macro names and cycle counts for its slaves. wizard_finish is always posted at the
     * end, even when ptf is not a module or has no custom instruction master.
     */
    public void process_dub_script(jptf_2 ptf)
    {
        // Does this script apply to a Nios with a custom instruction master?
        // ------------------------------------------------------------------
        if (ptf instanceof sopc_module)
        {
            sopc_module module = (sopc_module)ptf;
            for (int i = 0; i < module.get_master_count(); i++)
            {
                if (module.get_master_by_index(i).get_bus_type().equalsIgnoreCase("nios_custom_instruction"))
                {
                    // Yes - look for the custom instructions belonging to this Nios
                    // -------------------------------------------------------------
                    sopc_system system = (sopc_system)module.get_parent();
                    String nios_module_name = module.get_data();
                    for (int j = 0; j < system.get_module_count(); j++)
                    {
                        // Is this module a custom instruction?
                        sopc_module t = system.get_module_by_index(j);
                        if ( t.get_sbi_assignment("Is_Custom_Instruction").equals("1") )
                        {
                            // YES - time to recreate event to copy the SCRIPT context entry
                            // -------------------------------------------------------------
                            String t_data = t.get_data();
                            // The Nios name must start after the first character of the instance
                            // name; a match at position 0, or no match, skips the module.
                            int i1 = t_data.indexOf(nios_module_name);
                            if (i1 > 0)
                            {
                                // Cache module so it can be copied when the instruction is added
                                m_dub_ci_module = t;

                                // Get the class name of the custom instruction
                                String instruction_class    = t.get_data_by_path("class");
                                String instruction_version  = t.get_data_by_path("class_version");
                                verify_version(instruction_class, instruction_version);

                                // Infer the module name from the instance name
                                String prefix = t_data.substring(0, i1-1);
                                // The prefix drops the separator just before the Nios name.
                                // Example: instance "fpu_cpu" on Nios "cpu" gives i1 = 4, prefix
                                // "fpu" and module name "fpu_cpu".
                                String module_name = prefix + "_" + nios_module_name;

                                // Create event to add custom instruction to pool
                                if (instruction_class.equalsIgnoreCase("altera_nios_multiply") || instruction_class.equalsIgnoreCase("altera_nios_custom_instr_divide")) 
                                    continue;

                                // Multiply and divide classes get no event here, matching their
                                // removal from the pool tree in sopc_ci_pool.add_everything.
                                set_root_arg("selected_instruction_class", instruction_class);
                                set_root_arg("selected_instruction_module", module_name);
                                // The SCRIPT node supplies the macro name, class and class_version
                                // hints that process_event applies before handling
                                // instruction_add.
                                set_var_node("SCRIPT", t);
                                post_event("instruction_add");

                                // Additionally - record the macro names and cycle counts of its slaves
                                Iterator it = ci.get_ci_slave_iterator(module, m_dub_ci_module);
                                // Each slave is recorded under the inferred module name.
                                // set_macro_name carries the macro name as its value; set_cycles
                                // is recorded only for fixed-multicycle slaves.
                                while (it.hasNext())
                                {
                                    sopc_slave ci_slave = (sopc_slave)it.next();
                                    record_nios_event("set_macro_name", "", module_name, ci.get_ci_macro_name(ci_slave), ci.get_ci_macro_name(ci_slave));
                                    if (ci.is_ci_fixed_multicycle(ci_slave))
                                    {
                                        record_nios_event("set_cycles", "", module_name, ci.get_ci_macro_name(ci_slave), ci.get_ci_cycle_count(ci_slave));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        post_event("wizard_finish");
    }

    /**
     * A class that is not installed, or a version mismatch, is only logged; the caller carries on
     * and the instruction is still added (a class that is not installed adds nothing).
     */
    public void verify_version(String instruction_class, String instruction_version)
    {
        sopc_class ci_class = sopc_class.get_class_by_name(instruction_class);
        if (ci_class == null)
        {
            sopc_wizard_2.log_message("SOPC Builder", "Class " + instruction_class + " specified in playback_file is not installed.");
        }
        else
        if (! ci_class.get_version().equalsIgnoreCase(instruction_version))
        {
            sopc_wizard_2.log_message("SOPC Builder", "Class version of installed " + instruction_class + " instruction does not match version specified in playback_file.");
        }
    }

    /**
     * Returns the appended EVENT node, or null when record mode is off. An empty argument means
     * the child is omitted, so a field cannot be recorded with an empty value.
     */
    public jptf_2 record_nios_event(String action, String instruction_class, String instruction_module, String instruction_macro, String value)
    {
        jptf_2 event = null;
        if ( record_mode_enabled() )
        {
            event = new jptf_2(m_record_ptf, "EVENT", "");
            event.add_child_data("action", action);
            if (! instruction_class.equals(""))
                event.add_child_data("selected_instruction_class", instruction_class);
            if (! instruction_module.equals(""))
                event.add_child_data("selected_instruction_module_name", instruction_module);
            if (! instruction_macro.equals(""))
                event.add_child_data("selected_instruction_macro_name", instruction_macro);
            if (! value.equals(""))
                event.add_child_data("value", value);
            m_record_ptf.addElement(event);
        }
        return event;
    }

    /**
     * In script mode the SCRIPT hints overwrite the root args before dispatch, so the
     * instruction_add branch sees the scripted class. Every action, handled here or not, is passed
     * on to super.process_event at the end.
     */
    public void process_event(sopc_event evt)
    {
        String action = evt.get_action();
        if (script_mode_enabled())
        {
            // Apply the hints of the SCRIPT node
            // ----------------------------------
            jptf_2 script_node = get_var_node("SCRIPT");
            if (script_node != null)
            {
                String instruction_macro    = script_node.get_data_by_path("selected_instruction_macro_name");
                String instruction_class    = script_node.get_data_by_path("selected_instruction_class");
                // Empty hints leave the current root args unchanged.
                if (! instruction_macro.equals(""))
                    set_root_arg("selected_instruction_macro_name", instruction_macro);
                if (! instruction_class.equals(""))
                    set_root_arg("selected_instruction_class", instruction_class);

                // If an instruction is being added - check class version
                if (action.equalsIgnoreCase("instruction_add"))
                {
                    verify_version(get_root_arg("selected_instruction_class"), script_node.get_data_by_path("class_version"));
                }
            }
        }
        if    (action.equals("initialize")) 
        {
        }
        else
        if    (action.equals("instruction_add"))
        {
            sopc_class ci_class = null;
            String class_name = get_root_arg("selected_instruction_class");
            if ( class_name != "")
                ci_class = sopc_class.get_class_by_name(class_name);
            // A null class makes add_instruction_from_class return without changing anything.
            add_instruction_from_class(ci_class);
        }
        else
        if    (action.equals("instruction_edit"))
        {
            m_table.edit_selected_instruction();
            m_pool.update_pool();
        }
        else
        if    (action.equals("instruction_clear"))
        {
            m_table.delete_selected_instruction_module();
        }
        else
        if    (action.equals("instruction_up") || action.equals("instruction_down"))
        {
            // The action string itself tells reorder_modules which direction to move.
            m_table.reorder_modules(action);
        }
        else
        if    (action.equals("instruction_import"))
        {
            // m_import is the altera_nios_custom_instruction class that add_everything keeps out
            // of the tree, so this action is the only way to add it. The pool is rebuilt
            // afterwards.
            add_instruction_from_class(m_pool.m_import);
            m_pool.update_pool();
        }
        else 
        if    (action.equals("upgrade_to_full"))
        {
            // Transform the module into a full nios
            String module_name = m_ptf_module.get_data();
            // Without a GUI the upgrade goes ahead without asking. With a GUI, only the OK button
            // proceeds.
            if ( !gui_enabled() || JOptionPane.showOptionDialog(get_window(), "The instance of Time-Limited Nios \"" + module_name + "\" will be upgraded to\n a full version (no system-reset timeout).  This operation cannot be undone.",
                    "Upgrade Time-Limited Nios to Full Version",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null, null, null) == JOptionPane.OK_OPTION)
            {
                // The event is recorded before the module is changed, so playback repeats the
                // upgrade.
                record_nios_event(action, "", "", "", "");
                m_ptf_module.add_child_data("class", "altera_nios2");
                // Always disable common subexpression collapsing when upgrading
                m_ptf_module.add_child_data("SYSTEM_BUILDER_INFO/Collapse_Common_Subexpressions", "0");
            }
        }
        else
        if    (action.equalsIgnoreCase("set_macro_name") || action.equalsIgnoreCase("set_cycles")) 
        {
            m_table.process_table_event(action);
        }
        else
        if    (action.equalsIgnoreCase("toggle_oci")) 
        {
            // Wire up the OCI core to the instruction-master and data-master while it is enabled
            sopc_module module = m_ptf_module;
            // Nothing happens unless the node is an sopc_slave, which includes the case where
            // there is no oci_core slave.
            jptf_2 oci_node = module.get_child_by_path("SLAVE oci_core");
            if (oci_node instanceof sopc_slave)
            {
                sopc_slave oci_core = (sopc_slave)oci_node;
                boolean oci_enabled = oci_core.is_enabled();
                if (oci_enabled)
                {
                    int mastered_by_count = oci_core.get_master_count();
                    // Both masters are wired only when the core has no master yet, so turning OCI
                    // on again adds no duplicate entries.
                    if (mastered_by_count == 0)
                    {
                        oci_core.add_mastered_by(module.get_data(), "instruction_master");
                        oci_core.add_mastered_by(module.get_data(), "data_master");
                    }
                }
                else    // OCI turned off
                {
                    oci_core.remove_mastered_by(module.get_data(), "instruction_master");
                    oci_core.remove_mastered_by(module.get_data(), "data_master");
                }
            }
        }

        if (action.equals("wizard_finish"))
        {
        }
        super.process_event(evt);
    }

    /**
     * Superclass handling takes precedence. Delete acts on key release only while the table's
     * primary component has focus and no cell is being edited, so a Delete typed inside an editor
     * stays with that editor.
     */
    protected boolean process_keystroke(KeyEvent ke)
    {
        boolean handled = false;
        if (super.process_keystroke(ke)) 
        {
            handled = true;
        }
        else
        {
            boolean key_release = (ke.getID() == KeyEvent.KEY_RELEASED);
            int     key_code    = ke.getKeyCode();
            if (key_code == KeyEvent.VK_DELETE && key_release && m_table.get_primary().hasFocus()) 
            {
                if (m_table != null && ! m_table.m_table.isEditing())
                {
                    post_event("instruction_clear");
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * Adds an instance of ci_class to the system. The steps are: create the module, fill in
     * widths, add it, ensure unique macro names, save, run the class wizard, then reload. After
     * the reload it connects the custom instruction master, assigns opcode extensions, and saves
     * and reloads again. Returns early for a null class, a re-entrant call, or a second floating
     * point instruction.
     */
    public void add_instruction_from_class(sopc_class ci_class)
    {
        // Coming from the sopc_ci_pool add_selected_component() method
        // -------------------------------------------------------------
        if (ci_class == null) return;

        // If called recursively - discard
        // -------------------------------
        if (m_already_adding_ci) return;

        // Only one floating point custom instruction per Nios
        // ---------------------------------------------------
        if (ci_class.get_name().equals(FPCI_CLASS_NAME) && ci.unique_ci_already_have_an_instance(FPCI_CLASS_NAME, m_ptf_module))
            return;

        // Set only after every early return, so those returns leave the flag as it was. It is
        // cleared only at the end of this method.
        m_already_adding_ci = true;

        // Built the name of the instance we will create
        // ---------------------------------------------
        String module_name = get_new_ci_module_name(ci_class);

        // First - create the ci module
        // ----------------------------
        sopc_module module = null;
        // Dub mode copies m_dub_ci_module, which process_dub_script must have cached, and replaces
        // the copy's name with a fresh unique one.
        if (dub_mode_enabled())
        {
            // Doing the script duplication of a custom instruction - copy the cached module
            // -----------------------------------------------------------------------------
            module = new sopc_module(m_ptf_system, m_dub_ci_module);

            // Now reset the name of the copy
            // ------------------------------
            module.set_data(module_name);
        }
        else
        {
            // Doing the wizard creation of a custom instruction
            // -------------------------------------------------
            module = new sopc_module(m_ptf_system, module_name);
            module.init_from_class(ci_class);
        }

        // The Nios data master width is the default for the new slaves and for a newly created
        // custom_instruction_master.
        String base_width = m_ptf_module.get_data_by_path("MASTER data_master/SYSTEM_BUILDER_INFO/Data_Width");

        // Propagate Nios data_width settings to any hosted standard custom instructions slaves
        // ------------------------------------------------------------------------------------
        jptf_2 slave_node = module.find_or_build_path("SLAVE/SYSTEM_BUILDER_INFO/Data_Width", true);
        String data_width = slave_node.get_data();
        // Only an empty width is filled in; a width from the class defaults or the copied module
        // is kept.
        if (data_width.equals("")) slave_node.set_data(base_width);

        // Add mastered_by to the custom instruction slaves (only if the master already exists)
        // ------------------------------------------------------------------------------------
        add_mastered_by_section(module, base_width, false);

        // Add ci module to the system
        // ---------------------------
        m_ptf_system.addElement(module);

        // Make the macro names of the new module unique (counting the new module itself)
        // ------------------------------------------------------------------------------
        ci.ensure_unique_ci_macro_names(m_ptf_module, module);

        module.set_data("SYSTEM_BUILDER_INFO/Is_Visible", 1);


        // Save to file so module attributes are valid for later lookup
        // ------------------------------------------------------------
        post_event("!save");


        // Build/process class script while the module has been added to PTF
        // ----------------------------------------------------------------------
        jptf_2 module_node = null;
        // class_version is recorded with the event so that playback can check it with
        // verify_version.
        if ( record_mode_enabled() )
        {
            module_node = record_nios_event("instruction_add", ci_class.get_name(), module.get_data(), "", "");
            if (module_node != null) module_node.add_child_data("class_version", ci_class.get_version());
        }

        sopc_process process = new sopc_process();

        // Custom Instructions - special wizard type
        // -----------------------------------------
        if (ci_class.get_name().equals("altera_nios_custom_instruction"))
        {
            // The generic altera_nios_custom_instruction class runs the user-defined interface
            // wizard instead of its own, with the new module's name and that interface class's
            // directory.
            sopc_class uli_class = sopc_class.get_class_by_name("altera_avalon_user_defined_interface");
            if (process.setup_class_cmdline(uli_class, module.get_data(), "Add_Program"))
            {
                // Set -playback_mode etc. according to the playback mode requested
                process.append_cmdline("--playback_mode=" + get_root_arg("playback_mode"));

                // Pass the class directory of the interface wizard
                process.append_cmdline("--class_directory=" + uli_class.get_path());

                // If in live mode - record events to temp - if the custom instruction succeeds - we will move in below
                if ( record_mode_enabled() )
                {
                    // The child wizard records into temp_nios_record. Its entries are merged into
                    // the instruction_add event afterwards, or the event is deleted if the merge
                    // fails.
                    process.append_cmdline("--record_file=temp_nios_record");
                }

                // Setup the banner while the wizard is running!
                process.set_run_banner(m_table, "NiosII Wizard", "Now running Interface to User Logic wizard");

                // Execute the interface wizard
                if (process.run(true) == 2)
                {
                    // 2 - user cancelled the new custom instruction
                    // ---------------------------------------------
                    m_ptf_system.delete_ptf(module);
                    // A null module skips the opcode assignment, the master connection and the
                    // final save and reload below.
                    module = null;
                    post_event("!save");
                }

                // Append in the interface wizard log 
                // ----------------------------------
                if ( record_mode_enabled() )
                {
                    // The merge runs after a cancel as well.
                    if (! merge_script_entries(module_node, "temp_nios_record.ptf"))
                    {
                        // Remove node entry
                        m_record_ptf.delete_ptf(module_node);
                    }
                }
                // The reload replaces the in-memory PTF objects, so the module must be looked up
                // again afterwards.
                post_event("!load");
            }
        }
        else
        {
            if (process.setup_class_cmdline(ci_class, module_name, "Add_Program"))
            {
                // Set -playback_mode etc. according to the playback mode requested
                process.append_cmdline("--playback_mode=" + get_root_arg("playback_mode"));

                // If in live mode - record events to temp - if the custom instruction succeeds - we will move in below
                if ( record_mode_enabled() )
                {
                    process.append_cmdline("--record_file=temp_nios_record");
                }

                // Setup the banner while the wizard is running!
                process.set_run_banner(m_table, "NiosII Wizard", "Now running wizard for " + module_name);

                if (process.run(true) == 2)
                {
                    // 2 - user cancelled the new custom instruction
                    // ---------------------------------------------
                    m_ptf_system.delete_ptf(module);
                    module = null;
                    post_event("!save");
                }

                // Append in the class wizard log
                // ------------------------------
                if ( record_mode_enabled() )
                {
                    if (! merge_script_entries(module_node, "temp_nios_record.ptf"))
                    {
                        // Remove node entry
                        m_record_ptf.delete_ptf(module_node);
                    }
                }
                post_event("!load");
            }
        }

        //
        // Look the module up again after the reload
        //
        if (module != null) 
        {
            // Looks the module up by name after the reload; the result is null if the module no
            // longer exists.
            module = m_ptf_system.get_any_module_by_name(module.get_data());
        }

        // Now assign opcode extensions to the slaves of the new instruction
        // -----------------------------------------------------------------
        if (module != null)
        {
            // Add the base slave/master mapping (deferred until the wizard has not been cancelled)
            // ------------------------------------------------------------------------------------
            add_mastered_by_section(module, base_width, true);

            int next_opcode_extension = 0;

            // First - calculate the next opcode extension value
            // -------------------------------------------------
            Iterator it = m_table.get_ci_slave_iterator();
            // Ends with the extension following the last unlocked slave in table order, or 0 if
            // every slave is base-locked.
            while (it.hasNext())
            {
                sopc_slave ci_slave = (sopc_slave)it.next();
                if (! ci_slave.is_base_locked())
                    next_opcode_extension = ci.get_next_opcode_extension(ci_slave);
            }

            // Now iterate through the new slaves of the custom instruction
            // ------------------------------------------------------------
            it = ci.get_ci_slave_iterator(m_ptf_module, module);
            while (it.hasNext())
            {
                sopc_slave ci_slave = (sopc_slave)it.next();

                // Generate the default configuration based on ports being set - instead of 'fixed-multicycle'
                // -------------------------------------------------------------------------------------------
                if (ci.ci_slave_has_ports(ci_slave))
                    ci.set_ci_slave_details_based_on_ports(ci_slave);

                // Each unlocked slave gets the next slot aligned to its own extension width, and
                // the counter then moves past it. Locked slaves keep their value and do not move
                // the counter.
                int width = ci.get_ci_opcode_extension_width(ci_slave);

                // Slaves with a locked base keep their opcode extension
                // -----------------------------------------------------
                if (! ci_slave.is_base_locked())
                {
                    ci.set_ci_opcode_extension(ci_slave, ci.get_aligned_opcode_extension(next_opcode_extension, width));
                    next_opcode_extension = ci.get_next_opcode_extension(ci_slave);
                }
            }

            // Ready to go
            // -----------
            module.set_data("SYSTEM_BUILDER_INFO/Is_Visible", 0);

            // Now save and reload - this allows the nios2 wizard to 'see' everything
            // ----------------------------------------------------------------------
            post_event("!save");
            // The second save and reload lets the wizard see the final opcode extensions and
            // master connections.
            post_event("!load");
        }

        // The table is refreshed even when the add was cancelled.
        m_table.update_table();

        m_already_adding_ci = false;
    }

    /**
     * Builds a module name unique in the system from the class's ci_macro_name, taken from the
     * slave defaults or else the wizard script arguments. Example: macro "MY_CI" on Nios "cpu"
     * gives "MYCI_cpu", then "MYCI1_cpu", "MYCI2_cpu" while earlier names are taken.
     */
    private String get_new_ci_module_name(sopc_class ci_class)
    {
        String macro_name = ci_class.get_ptf().get_data_by_path("MODULE_DEFAULTS/SLAVE/SYSTEM_BUILDER_INFO/ci_macro_name");
        if (macro_name.equals("")) macro_name = ci_class.get_ptf().get_data_by_path("MODULE_DEFAULTS/WIZARD_SCRIPT_ARGUMENTS/ci_macro_name");

        // Module prefix is the macro name without underscores
        // ---------------------------------------------------
        String module_prefix = macro_name.replaceAll("_", "");

        String module_suffix = "_" + m_ptf_module.get_data();
        int    module_number = 1;
        String module_name = module_prefix + module_suffix;
        // Number the name until it is unique in the system
        while (m_ptf_system.get_any_module_by_name(module_name) != null) 
        {
            module_name = module_prefix + Integer.toString(module_number++) + module_suffix;
        }
        return module_name;
    }

    /**
     * With add_if_necessary false, slaves are connected only if the Nios already has a
     * custom_instruction_master. With true, a missing master is built from the class template
     * using base_width, the master is marked enabled, and then the slaves are connected.
     */
    private void add_mastered_by_section(sopc_module module, String base_width, boolean add_if_necessary)
    {
        jptf_2 master = m_ptf_module.get_child_by_path("MASTER custom_instruction_master");
        if (add_if_necessary)
        {
            if (master == null)
            {
                jptf_2 nios_template = m_ptf_module.copy_child(m_class_section.get_child_by_path("MODULE_DEFAULTS/MASTER custom_instruction_master"));
                jptf_2 base_width_node = nios_template.find_or_build_path("SYSTEM_BUILDER_INFO/Data_Width", true);
                base_width_node.set_data(base_width);
                m_ptf_module.add(nios_template);

                // Set parent and initialize association
                master = m_ptf_module.get_child_by_path("MASTER custom_instruction_master");
                master.set_parent(m_ptf_module);
                master = new sopc_master(m_ptf_module, master);
            }
            master.add_child_data("SYSTEM_BUILDER_INFO/Is_Enabled", "1");
        }

        if (master != null)
        {
            // Iterate across the children of the CI instance looking for nios_custom_instruction slaves
            // -----------------------------------------------------------------------------------------
            int n = module.get_child_count();
            for (int i = 0; i < n; i++)
            {
                jptf_2 node = module.get_child(i);
                String bus_type = node.get_data_by_path("SYSTEM_BUILDER_INFO/Bus_Type");
                // Only children whose Bus_Type is nios_custom_instruction are connected; all other
                // children are left untouched.
                if (bus_type.equals("nios_custom_instruction"))
                {
                    sopc_slave slave = module.get_slave_by_name(node.get_data());

                    // If doing dub playback - make sure we remove the 'dub' mastered_by entries from the _dub file!
                    if ( dub_mode_enabled() )
                    {
                        // A dub copy still carries the MASTERED_BY entries of its source module.
                        // They are removed so that only the new master is listed.
                        jptf_2 sbi = slave.get_child_by_path("SYSTEM_BUILDER_INFO");
                        jptf_2 mastered_by = sbi.get_child_by_path("MASTERED_BY");
                        if (mastered_by != null)
                        {
                            sbi.delete_ptf(mastered_by);
                        }
                    }
                    slave.add_mastered_by((sopc_master)master);
                }
            }
        }
    }

    /**
     * Entry point for running the wizard standalone.
     */
    public static void main(String[] argv)
    {
        new sopc_wizard_standalone(argv).run();
    }
}
