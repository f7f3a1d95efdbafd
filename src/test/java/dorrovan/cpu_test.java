/*
 * Drives the CPU wizard on copies of examples/system.ptf: the core selector, the OCI checkbox, the
 * upgrade of a time-limited class and the checks printed at playback. Window tests start the
 * wizard through wizard_run.start and end each run with a wizard_finish event. The check tests use
 * checks, which plays an empty script on a changed copy and returns what was printed, so an empty
 * string means no check fired.
 */
package dorrovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import jptf.jptf_2;

import sopc_ptf.sopc_slave;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// ----------------------------------------------------------------
// The core selector, the OCI check, the upgrade to full and the system checks.
class cpu_test
{
    /**
     * JUnit gives each test a fresh temporary folder, so each copy of the example system starts
     * unchanged.
     */
    @TempDir
    Path m_dir;

    @Test
    void the_selector_shows_the_core_of_the_module_and_applies_the_chosen_one() throws Exception
    {
        Path system = wizard_run.copy_example(m_dir);
        dorrovan_2 wizard = wizard_run.start(system);
        // The example CPU is expected to open on core s.
        nios2_ui_selector selector = (nios2_ui_selector)wizard.get_child_by_path("SELECTOR core");
        assertEquals("s", selector.get_value());
        // Picking column 2 is expected to set the module's CPU_Implementation to fast at once,
        // before any save.
        wizard_run.edt(() -> selector.m_table.setColumnSelectionInterval(2, 2));
        assertEquals("fast", wizard.m_ptf_module.get_wsa_assignment("CPU_Implementation"));

        // a module that matches no core shows the first one
        wizard.m_ptf_module.set_wsa_assignment("CPU_Implementation", "other");
        wizard_run.post(wizard, "save");
        wizard_run.post(wizard, "load");
        assertEquals("e", selector.get_value());

        // a disabled core cannot be chosen
        selector.get_child_by_path("SECTION e").add_child_data("enable", "0");
        wizard_run.edt(() -> selector.update_from_source());
        wizard_run.edt(() -> selector.m_table.setColumnSelectionInterval(1, 1));
        // The click on column 0 is expected to be ignored, leaving s from the column-1 click and
        // small in the module.
        wizard_run.edt(() -> selector.m_table.setColumnSelectionInterval(0, 0));
        assertEquals("s", selector.get_value());
        assertEquals("small", wizard.m_ptf_module.get_wsa_assignment("CPU_Implementation"));
        // Finishing closes the wizard's window so it does not outlive the test.
        wizard_run.post(wizard, "wizard_finish");
    }

    @Test
    void the_oci_check_wires_the_debug_core_once() throws Exception
    {
        Path system = wizard_run.copy_example(m_dir);
        dorrovan_2 wizard = wizard_run.start(system);
        // The OCI checkbox is the first JCheckBox found in the window, and the example opens with
        // it ticked.
        JCheckBox oci = wizard_run.find(wizard.get_window(), JCheckBox.class);
        assertTrue(oci.isSelected());
        wizard_run.edt(() -> oci.doClick());
        sopc_slave core = (sopc_slave)wizard.m_ptf_module.get_child_by_path("SLAVE oci_core");
        // Unticking is expected to disable the oci_core slave and leave it with no masters.
        assertEquals("0 0", core.get_sbi_assignment("Is_Enabled") + " " + core.get_master_count());
        wizard_run.edt(() -> oci.doClick());
        wizard_run.post(wizard, "toggle_oci");
        core = (sopc_slave)wizard.m_ptf_module.get_child_by_path("SLAVE oci_core");
        // After the second click and a toggle_oci event, the slave is expected to be enabled with
        // exactly two masters, so the debug core is not wired twice.
        assertEquals("1 2", core.get_sbi_assignment("Is_Enabled") + " " + core.get_master_count());
        assertTrue(core.get_master_by_name("cpu", "instruction_master") != null && core.get_master_by_name("cpu", "data_master") != null);
        wizard_run.post(wizard, "wizard_finish");
    }

    @Test
    void upgrade_to_full_asks_first() throws Exception
    {
        Path system = wizard_run.copy_example(m_dir);
        // With the class time_limited, upgrade_to_full asks before it acts.
        wizard_run.change(system, s -> s.add_child_data("MODULE cpu/class", "time_limited"));
        dorrovan_2 wizard = wizard_run.start(system);
        // The answering thread is started before the post, since post waits on the event thread
        // until the dialog is answered.
        wizard_run.answer_dialog(JOptionPane.CANCEL_OPTION);
        wizard_run.post(wizard, "upgrade_to_full");
        // Cancel is expected to leave the class unchanged.
        assertEquals("time_limited", wizard.m_ptf_module.get_sopc_class_name());
        wizard_run.answer_dialog(JOptionPane.OK_OPTION);
        wizard_run.post(wizard, "upgrade_to_full");
        wizard_run.post(wizard, "wizard_finish");
        // Read from the saved file, OK is expected to have switched the class to altera_nios2 and
        // set Collapse_Common_Subexpressions to 0.
        assertEquals("altera_nios2 0", wizard_run.read(system).get_data_by_path("SYSTEM/MODULE cpu/class") + " "
            + wizard_run.read(system).get_data_by_path("SYSTEM/MODULE cpu/SYSTEM_BUILDER_INFO/Collapse_Common_Subexpressions"));
    }

    // ----------------------------------------------------------------
    // What the checks print for the example changed by change, run without a window.
    String checks(Consumer<jptf_2> change) throws Exception
    {
        // Each call copies into its own subfolder, since Files.copy refuses an existing system.ptf
        // and one test calls checks several times.
        Path dir = Files.createTempDirectory(m_dir, "run");
        Path system = wizard_run.copy_example(dir);
        wizard_run.change(system, change);
        // An empty playback file adds no events, so what is returned is the output for the changed
        // system alone.
        return wizard_run.play(system, "--playback_file=" + wizard_run.script(dir, ""));
    }

    @Test
    void reset_and_exception_addresses_of_one_cpu() throws Exception
    {
        // The unchanged example is expected to print nothing.
        assertEquals("", checks(s -> {}));
        assertTrue(checks(s -> s.add_child_data("MODULE cpu/WIZARD_SCRIPT_ARGUMENTS/reset_slave", "sdram/s1"))
            .contains("cpu: The reset address points to volatile memory."));
        // Hexfile contents on sdram are expected to quiet the volatile-memory message.
        assertEquals("", checks(s ->
        {
            s.add_child_data("MODULE cpu/WIZARD_SCRIPT_ARGUMENTS/reset_slave", "sdram/s1");
            s.add_child_data("MODULE sdram/WIZARD_SCRIPT_ARGUMENTS/CONTENTS/Kind", "hexfile");
        }));
        assertTrue(checks(s -> s.add_child_data("MODULE cpu/WIZARD_SCRIPT_ARGUMENTS/exc_offset", "0x100"))
            .contains("cpu: Changing the default reset address or exception address"));
        // legacy_sdk_support = 1 is expected to quiet the message about a changed exception
        // address.
        assertEquals("", checks(s ->
        {
            s.add_child_data("MODULE cpu/WIZARD_SCRIPT_ARGUMENTS/exc_offset", "0x100");
            s.add_child_data("MODULE cpu/WIZARD_SCRIPT_ARGUMENTS/legacy_sdk_support", "1");
        }));
    }

    @Test
    void addresses_shared_by_two_cpus() throws Exception
    {
        Consumer<jptf_2> two_cpus = s ->
        {
            // copy_child copies the cpu section, set_data renames it cpu2 and addElement appends
            // it to SYSTEM, so both CPUs have the same addresses.
            jptf_2 cpu2 = s.copy_child(s.get_child_by_path("MODULE cpu"));
            cpu2.set_data("cpu2");
            s.addElement(cpu2);
        };
        String printed = checks(two_cpus);
        assertTrue(printed.contains("cpu and cpu2 use the same reset address."));
        assertTrue(printed.contains("cpu and cpu2 use the same exception address."));
        // A second CPU left at the default addresses is not expected to draw the message about
        // changing them.
        assertFalse(printed.contains("Changing the default"));
        printed = checks(two_cpus.andThen(s ->
        {
            // cpu2's reset moves to sdram/s1 at offset 0x20, which the expected message shows is
            // where cpu's exception address lies in the example.
            s.add_child_data("MODULE cpu2/WIZARD_SCRIPT_ARGUMENTS/reset_slave", "sdram/s1");
            s.add_child_data("MODULE cpu2/WIZARD_SCRIPT_ARGUMENTS/reset_offset", "0x20");
        }));
        assertTrue(printed.contains("cpu2 reset address and cpu exception address are the same."));
        assertFalse(printed.contains("use the same reset address"));
    }

    @Test
    void interrupts_version_memory_bases_and_clocks() throws Exception
    {
        // Dropping IRQ_MASTER from the timer slave and setting the jtag_uart IRQ number to NC are
        // both expected to read as an IRQ not connected to cpu.
        assertTrue(checks(s -> s.get_child_by_path("MODULE timer/SLAVE s1/SYSTEM_BUILDER_INFO").removeIf(e -> ((jptf_2)e).get_name().equals("IRQ_MASTER")))
            .contains("The IRQ for timer is not connected to cpu."));
        assertTrue(checks(s -> s.get_child_by_path("MODULE jtag_uart/SLAVE avalon_jtag_slave/SYSTEM_BUILDER_INFO/IRQ_MASTER").add_child_data("IRQ_Number", "NC"))
            .contains("The IRQ for jtag_uart is not connected to cpu."));
        // The VERSION section sits beside SYSTEM under the file's root, hence get_parent.
        assertTrue(checks(s -> s.get_parent().add_child_data("VERSION/number", "4.2"))
            .contains("cpu: Nios II 5.0 requires"));

        Consumer<jptf_2> second_port = s ->
        {
            // A second sdram slave s2 is made by copying s1 and giving it another base address,
            // 0x00500000.
            jptf_2 s2 = s.get_child_by_path("MODULE sdram").copy_child(s.get_child_by_path("MODULE sdram/SLAVE s1"));
            s2.set_data("s2");
            s2.add_child_data("SYSTEM_BUILDER_INFO/Base_Address", "0x00500000");
            s.get_child_by_path("MODULE sdram").addElement(s2);
        };
        assertTrue(checks(second_port).contains("sdram: Slaves s1 and s2 must have the same base address when mastered by cpu."));
        // Putting s2 in Address_Group 1 is expected to clear the base address message.
        assertEquals("", checks(second_port.andThen(s -> s.add_child_data("MODULE sdram/SLAVE s2/SYSTEM_BUILDER_INFO/Address_Group", "1"))));

        // a custom instruction is set to the CPU's clock
        Path system = wizard_run.copy_example(m_dir);
        // crc_cpu is given the clock clk2, and the playback is expected to set it back to the
        // CPU's clk and save it.
        wizard_run.change(system, s -> s.add_child_data("MODULE crc_cpu/SYSTEM_BUILDER_INFO/Clock_Source", "clk2"));
        wizard_run.play(system, "--playback_file=" + wizard_run.script(m_dir, ""));
        assertEquals("clk", wizard_run.read(system).get_data_by_path("SYSTEM/MODULE crc_cpu/SYSTEM_BUILDER_INFO/Clock_Source"));
    }
}
