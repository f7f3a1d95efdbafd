/*
 * Drives the custom instruction actions of the CPU wizard on copies of examples/system.ptf, which
 * hold bitswap at 0x00 and crc with 3 cycles at 0x04. Actions go through wizard_run.post or
 * through Swing calls on the event thread, and dialogs are answered ahead of time by
 * wizard_run.answer_dialog. Results are read back from the system file, both during a run and
 * after wizard_finish, with wizard_run.instructions, or from the recorded playback file. Each list
 * entry is module, macro name, cycles and opcode extension, with cycles empty for combinatorial
 * instructions.
 */
package dorrovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTree;

import jptf.jptf_2;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// ----------------------------------------------------------------
// The instruction actions of the window, each change read back from the saved system file.
class instruction_jobs_test
{
    /**
     * JUnit gives each test a fresh folder, so each test starts from the unchanged example.
     */
    @TempDir
    Path m_dir;

    @Test
    void add_from_the_button_and_a_double_click() throws Exception
    {
        Path system = wizard_run.copy_example(m_dir);
        dorrovan_2 wizard = wizard_run.start(system);
        // The tree selection decides which class instruction_add adds.
        wizard_run.edt(() -> wizard_run.select_class(wizard, "Floating Point Hardware"));
        wizard_run.post(wizard, "instruction_add");
        // a second floating-point instruction is refused
        wizard_run.post(wizard, "instruction_add");
        wizard_run.edt(() -> wizard_run.select_class(wizard, "Bit Swap"));
        JTree tree = wizard.m_pool.m_tree;
        // A MOUSE_CLICKED event with a click count of 2 on the selected leaf is expected to add
        // the class just as the button does.
        wizard_run.edt(() ->
        {
            Rectangle leaf = tree.getPathBounds(tree.getSelectionPath());
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, leaf.x + 2, leaf.y + 2, 2, false));
        });
        // The added copy is renamed bitswap1, and no message about a required macro name is
        // expected for it.
        assertFalse(wizard_run.messages(wizard).contains("must use name"));
        wizard_run.post(wizard, "wizard_finish");

        // The refused second floating-point add leaves a single fpu, and each new instruction
        // takes the next extension after crc's 0x04 to 0x07.
        assertEquals(Arrays.asList("bitswap_cpu bitswap  0x00", "crc_cpu crc 3 0x04", "fpu_cpu fpu  0x08", "bitswap1_cpu bitswap1  0x0c"),
            wizard_run.instructions(system));
        jptf_2 fpu = wizard_run.read(system).get_child_by_path("SYSTEM/MODULE fpu_cpu/SLAVE s1/SYSTEM_BUILDER_INFO");
        // fpu is expected to be saved as variable multicycle and mastered by the cpu's custom
        // instruction master.
        assertEquals("variable multicycle", fpu.get_data_by_path("ci_inst_type"));
        assertEquals("MASTERED_BY cpu/custom_instruction_master", fpu.get_child_by_path("MASTERED_BY").get_name() + " " + fpu.get_child_by_path("MASTERED_BY").get_data());

        // a cpu without a custom instruction master or instructions gets one as wide as its data
        // master, from a copy of the class template, before the opcode extension is given
        wizard_run.change(system, s ->
        {
            // Everything that gave the cpu custom instructions is removed, and the data master is
            // narrowed to 16 bits so its width can be told apart from the template's 32.
            s.get_child_by_path("MODULE cpu").delete_ptf(s.get_child_by_path("MODULE cpu/MASTER custom_instruction_master"));
            for (String module : new String[] {"bitswap_cpu", "crc_cpu", "fpu_cpu", "bitswap1_cpu"})
                s.delete_ptf(s.get_child_by_path("MODULE " + module));
            s.add_child_data("MODULE cpu/MASTER data_master/SYSTEM_BUILDER_INFO/Data_Width", "16");
        });
        dorrovan_2 no_master = wizard_run.start(system);
        wizard_run.edt(() -> wizard_run.select_class(no_master, "Bit Swap"));
        wizard_run.post(no_master, "instruction_add");
        String template = "MODULE_DEFAULTS/MASTER custom_instruction_master/SYSTEM_BUILDER_INFO/Data_Width";
        // The class template keeps 32, so the width was set on a copy only.
        assertEquals("32", no_master.m_class_section.get_data_by_path(template));
        wizard_run.post(no_master, "wizard_finish");
        jptf_2 master = wizard_run.read(system).get_child_by_path("SYSTEM/MODULE cpu/MASTER custom_instruction_master/SYSTEM_BUILDER_INFO");
        // The new master is expected to take the data master's width of 16 and be enabled.
        assertEquals("16 1", master.get_data_by_path("Data_Width") + " " + master.get_data_by_path("Is_Enabled"));
        // With no other instruction left, bitswap takes extension 0x00.
        assertEquals(Arrays.asList("bitswap_cpu bitswap  0x00"), wizard_run.instructions(system));
    }

    @Test
    void import_runs_the_interface_wizard_and_types_the_instruction_by_its_ports() throws Exception
    {
        Path system = wizard_run.copy_example(m_dir);
        // The record file is given without an extension and is expected to be written as
        // record.ptf.
        dorrovan_2 wizard = wizard_run.start(system, "--record_file=" + m_dir.resolve("record"));
        wizard_run.post(wizard, "instruction_import");
        wizard_run.post(wizard, "wizard_finish");

        // The imported instruction is third, after bitswap and crc, with 2 cycles at 0x08.
        assertEquals("userci_cpu user_ci 2 0x08", wizard_run.instructions(system).get(2));
        // Its ports are expected to type it fixed multicycle.
        assertEquals("fixed multicycle", wizard_run.read(system).get_data_by_path("SYSTEM/MODULE userci_cpu/SLAVE s1/SYSTEM_BUILDER_INFO/ci_inst_type"));
        // the interface wizard's own EVENT is merged into the recorded add
        assertEquals("wizard_finish", wizard_run.read(m_dir.resolve("record.ptf")).get_data_by_path("EVENT/EVENT/action"));
    }

    @Test
    void edit_runs_the_class_wizard_only_where_there_is_one() throws Exception
    {
        Path system = wizard_run.copy_example(m_dir);
        dorrovan_2 wizard = wizard_run.start(system, "--record_file=" + m_dir.resolve("record"));
        // crc has no class wizard, so Edit is expected to be disabled for it.
        wizard_run.edt(() -> wizard_run.select_row(wizard, "crc"));
        assertFalse(wizard_run.button(wizard.get_window(), "Edit...").isEnabled());
        wizard_run.edt(() -> wizard_run.select_row(wizard, "bitswap"));
        assertTrue(wizard_run.button(wizard.get_window(), "Edit...").isEnabled());
        // bitswap moves to the second row, so the edit is not on the first
        wizard_run.edt(() -> wizard_run.button(wizard.get_window(), "Move Down").doClick());
        wizard_run.edt(() -> wizard_run.button(wizard.get_window(), "Edit...").doClick());
        JTable table = wizard.m_table.m_table;
        assertEquals(1, table.getSelectedRow());
        // a double-click on a cell that is not edited in place edits too
        wizard_run.edt(() ->
        {
            // Column 2 is the N Port column; a MOUSE_PRESSED with a click count of 2 there is
            // expected to start the edit.
            Rectangle cell = table.getCellRect(1, 2, false);
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + 2, cell.y + 2, 2, false));
        });
        wizard_run.post(wizard, "wizard_finish");

        jptf_2 record = wizard_run.read(m_dir.resolve("record.ptf"));
        // The record holds three events, and the loop checks that the last two are edits of
        // bitswap, each with the class wizard's own finish nested inside.
        assertEquals(3, record.get_child_count());
        for (int i = 1; i < 3; i++)
        {
            assertEquals("instruction_edit", record.get_child(i).get_data_by_path("action"));
            assertEquals("bitswap", record.get_child(i).get_data_by_path("selected_instruction_macro_name"));
            assertEquals("wizard_finish", record.get_child(i).get_data_by_path("EVENT/action"));
        }
        jptf_2 saved = wizard_run.read(system);
        // Both instruction modules are expected to be saved with Is_Visible 0, whether or not they
        // were edited.
        assertEquals("0", saved.get_data_by_path("SYSTEM/MODULE bitswap_cpu/SYSTEM_BUILDER_INFO/Is_Visible"));
        assertEquals("0", saved.get_data_by_path("SYSTEM/MODULE crc_cpu/SYSTEM_BUILDER_INFO/Is_Visible"));
    }

    @Test
    void remove_asks_first_and_closes_the_gap() throws Exception
    {
        Path system = wizard_run.copy_example(m_dir);
        dorrovan_2 wizard = wizard_run.start(system);
        wizard_run.edt(() -> wizard_run.select_row(wizard, "bitswap"));
        // No is expected to leave both rows in place.
        wizard_run.answer_dialog(JOptionPane.NO_OPTION);
        wizard_run.post(wizard, "instruction_clear");
        assertEquals(2, wizard.m_table.m_table.getRowCount());
        wizard_run.answer_dialog(JOptionPane.YES_OPTION);
        wizard_run.post(wizard, "instruction_clear");
        // Yes removes bitswap, and crc is expected to move down to 0x00 so no gap is left.
        assertEquals(Arrays.asList("crc_cpu crc 3 0x00"), wizard_run.instructions(system));

        // the Delete key removes the last one, and the master is disabled
        JTable table = wizard.m_table.m_table;
        wizard_run.edt(() -> table.getSelectionModel().setSelectionInterval(0, 0));
        // The loop waits up to 100 times 20 ms, about two seconds, for the table to take focus
        // before the key is sent.
        table.requestFocus();
        for (int i = 0; i < 100 && !table.hasFocus(); i++)
            Thread.sleep(20);
        wizard_run.answer_dialog(JOptionPane.YES_OPTION);
        boolean[] handled = {false};
        // A released Delete key is fed straight to process_keystroke, whose return value tells
        // whether the wizard took it.
        wizard_run.edt(() -> handled[0] = wizard.process_keystroke(new KeyEvent(table, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED)));
        assertTrue(handled[0]);
        assertEquals(Arrays.asList(), wizard_run.instructions(system));
        // With no instructions left, the master is expected to be saved disabled.
        assertEquals("0", wizard_run.read(system).get_data_by_path("SYSTEM/MODULE cpu/MASTER custom_instruction_master/SYSTEM_BUILDER_INFO/Is_Enabled"));
        wizard_run.post(wizard, "wizard_finish");
    }

    @Test
    void move_swaps_with_the_neighbour_and_wraps_around() throws Exception
    {
        Path system = wizard_run.copy_example(m_dir);
        dorrovan_2 wizard = wizard_run.start(system);
        wizard_run.edt(() -> wizard_run.select_row(wizard, "crc"));
        // Up swaps crc with bitswap, so the two trade extensions 0x04 and 0x00.
        wizard_run.post(wizard, "instruction_up");
        assertEquals(Arrays.asList("bitswap_cpu bitswap  0x04", "crc_cpu crc 3 0x00"), wizard_run.instructions(system));
        // crc is first now: up again takes it to the end
        wizard_run.post(wizard, "instruction_up");
        // Wrapping to the end gives back the starting order and extensions.
        assertEquals(Arrays.asList("bitswap_cpu bitswap  0x00", "crc_cpu crc 3 0x04"), wizard_run.instructions(system));
        wizard_run.post(wizard, "wizard_finish");
    }

    @Test
    void editing_names_and_cycles_in_the_table() throws Exception
    {
        Path system = wizard_run.copy_example(m_dir);
        dorrovan_2 wizard = wizard_run.start(system);
        JTable table = wizard.m_table.m_table;
        // Column 0 is the name, and "Swap" is expected to be saved lowercased as swap.
        wizard_run.edt(() -> table.setValueAt("Swap", 0, 0));
        // Column 1 takes the cycles, and from "7 cycles" only the leading 7 is expected to be
        // kept.
        wizard_run.edt(() -> table.setValueAt("7 cycles", 1, 1));
        assertEquals(Arrays.asList("bitswap_cpu swap  0x00", "crc_cpu crc 7 0x04"), wizard_run.instructions(system));
        // A negative count is expected to come back as 2, as in ci_rules_test.
        wizard_run.edt(() -> table.setValueAt("-3", 1, 1));
        assertEquals("crc_cpu crc 2 0x04", wizard_run.instructions(system).get(1));
        // combinatorial cycles are not edited in place
        assertFalse(table.isCellEditable(0, 1));

        wizard_run.edt(() -> table.setValueAt("9lives", 0, 0));
        // A name starting with a digit and a name already in use are each expected to be reported
        // in the window's message area.
        assertTrue(wizard_run.messages(wizard).contains("Name (9lives) is not valid."));
        wizard_run.edt(() -> table.setValueAt("crc", 0, 0));
        assertTrue(wizard_run.messages(wizard).contains("Custom instruction macros must be unique (crc)."));
        wizard_run.post(wizard, "wizard_finish");
    }

    @Test
    void a_required_name_not_used_and_too_many_instructions_are_shown() throws Exception
    {
        Path system = wizard_run.copy_example(m_dir);
        wizard_run.change(system, s ->
        {
            // crc is required to be named crc32 while it still carries crc.
            s.add_child_data("MODULE crc_cpu/SLAVE s1/SYSTEM_BUILDER_INFO/required_ci_macro_name", "crc32");
            // At 0xfe, crc's four extensions would run past 0xff, which the window is expected to
            // report as too many instructions.
            s.add_child_data("MODULE crc_cpu/SLAVE s1/SYSTEM_BUILDER_INFO/Base_Address", "0xfe");
        });
        dorrovan_2 wizard = wizard_run.start(system);
        String messages = wizard_run.messages(wizard);
        assertTrue(messages.contains("Custom instruction \"crc\" must use name \"crc32\"."));
        assertTrue(messages.contains("There are too many custom instructions."));
        wizard_run.post(wizard, "wizard_finish");
    }
}
