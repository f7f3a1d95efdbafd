/*
 * Plays recorded or hand-written PTF scripts against copies of examples/system.ptf with
 * wizard_run.play and compares the saved instruction lists. A session recorded with --record_file
 * is replayed with --playback_file on a second copy, dub mode copies instructions from another
 * system file, and a script of EVENT sections checks how class versions and missing classes are
 * logged.
 */
package dorrovan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.JTable;

import jptf.jptf_2;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// ----------------------------------------------------------------
// Recorded sessions played back, and dub scripts.
class script_test
{
    @TempDir
    Path m_dir;

    @Test
    void a_recorded_session_played_back_gives_the_same_instructions() throws Exception
    {
        // Two folders keep the live and played copies apart, since copy_example always names its
        // copy system.ptf.
        Files.createDirectories(m_dir.resolve("live"));
        Files.createDirectories(m_dir.resolve("played"));
        Path live = wizard_run.copy_example(m_dir.resolve("live"));
        Path record = m_dir.resolve("record");
        dorrovan_2 wizard = wizard_run.start(live, "--record_file=" + record);
        JTable table = wizard.m_table.m_table;
        wizard_run.edt(() -> wizard_run.select_class(wizard, "Floating Point Hardware"));
        wizard_run.post(wizard, "instruction_add");
        wizard_run.post(wizard, "instruction_import");
        wizard_run.edt(() -> table.setValueAt("Swap", 0, 0));
        wizard_run.edt(() -> table.setValueAt("5", 1, 1));
        wizard_run.edt(() -> wizard_run.select_row(wizard, "crc"));
        wizard_run.post(wizard, "instruction_up");
        wizard_run.edt(() -> wizard_run.select_row(wizard, "fpu"));
        wizard_run.answer_dialog(JOptionPane.YES_OPTION);
        wizard_run.post(wizard, "instruction_clear");
        wizard_run.edt(() -> wizard_run.select_row(wizard, "swap"));
        wizard_run.post(wizard, "instruction_edit");
        // The upgrade dialog is answered OK only in the live run.
        wizard_run.answer_dialog(JOptionPane.OK_OPTION);
        wizard_run.post(wizard, "upgrade_to_full");
        wizard_run.post(wizard, "wizard_finish");

        Path played = wizard_run.copy_example(m_dir.resolve("played"));
        // The record, written as record.ptf, is played on the fresh copy with no dialog answered.
        wizard_run.play(played, "--playback_file=" + record + ".ptf");
        assertEquals(Arrays.asList("bitswap_cpu swap  0x04", "crc_cpu crc 5 0x00", "userci_cpu user_ci 2 0x05"), wizard_run.instructions(live));
        assertEquals(wizard_run.instructions(live), wizard_run.instructions(played));
        // the upgrade plays back without asking
        assertEquals("0", wizard_run.read(played).get_data_by_path("SYSTEM/MODULE cpu/SYSTEM_BUILDER_INFO/Collapse_Common_Subexpressions"));
    }

    @Test
    void dub_copies_the_custom_instructions_of_a_cpu() throws Exception
    {
        Files.createDirectories(m_dir.resolve("source"));
        Path source = wizard_run.copy_example(m_dir.resolve("source"));
        // In the source, crc_cpu's class is changed to altera_nios_multiply, and only bitswap is
        // expected to be copied.
        wizard_run.change(source, s -> s.add_child_data("MODULE crc_cpu/class", "altera_nios_multiply"));
        Path system = wizard_run.copy_example(m_dir);
        wizard_run.change(system, s ->
        {
            // The target holds no instructions before the dub.
            s.delete_ptf(s.get_child_by_path("MODULE bitswap_cpu"));
            s.delete_ptf(s.get_child_by_path("MODULE crc_cpu"));
        });

        // In dub mode the playback file is the source system itself, and what the dub does is
        // recorded.
        wizard_run.play(system, "--playback_mode=dub", "--playback_file=" + source, "--record_file=" + m_dir.resolve("record"));
        assertEquals(Arrays.asList("bitswap_cpu bitswap  0x00"), wizard_run.instructions(system));
        // Exactly one MASTERED_BY is expected, so the copied slave is not mastered twice.
        assertEquals(1, wizard_run.read(system).get_child_by_path("SYSTEM/MODULE bitswap_cpu/SLAVE s1/SYSTEM_BUILDER_INFO").stream()
            .filter(entry -> ((jptf_2)entry).get_name().equals("MASTERED_BY")).count());
        jptf_2 record = wizard_run.read(m_dir.resolve("record.ptf"));
        assertEquals("instruction_add bitswap_instruction", record.get_child(0).get_data_by_path("action") + " " + record.get_child(0).get_data_by_path("selected_instruction_class"));
        // Dub is expected to record an add of the class followed by setting the copied macro name.
        assertEquals("set_macro_name bitswap", record.get_child(1).get_data_by_path("action") + " " + record.get_child(1).get_data_by_path("value"));
    }

    @Test
    void a_class_version_that_differs_or_a_class_not_installed_is_logged_and_the_playback_goes_on() throws Exception
    {
        Path system = wizard_run.copy_example(m_dir);
        // Each add names a class and a version, filled in by the two %s.
        String add = "EVENT { action = \"instruction_add\"; selected_instruction_class = \"%s\"; class_version = \"%s\"; }\n";
        Path script = wizard_run.script(m_dir, String.format(add, "crc_instruction", "1.0") + String.format(add, "not_installed", "1.0") + String.format(add, "crc_instruction", "0.9"));
        String printed = wizard_run.play(system, "--playback_file=" + script);
        // split with limit -1 keeps trailing empty parts, so the part count less one is the number
        // of occurrences; each message is expected exactly once.
        assertEquals(1, printed.split("does not match version specified", -1).length - 1);
        assertEquals(1, printed.split("Class not_installed specified in playback_file is not installed", -1).length - 1);
        // Both crc adds go ahead whatever their version, as crc1 and crc2 with 2 cycles, while the
        // class not installed adds nothing.
        assertEquals(Arrays.asList("bitswap_cpu bitswap  0x00", "crc_cpu crc 3 0x04", "crc1_cpu crc1 2 0x08", "crc2_cpu crc2 2 0x0c"), wizard_run.instructions(system));
    }
}
