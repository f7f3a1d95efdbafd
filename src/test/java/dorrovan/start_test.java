/*
 * Opens the wizard on a copy of examples/system.ptf and checks what it shows before anything
 * changes: the table's columns and two rows, the class tree, and the saved list after Finish.
 */
package dorrovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// ----------------------------------------------------------------
// The wizard opens on the example system and Finish saves it.
class start_test
{
    @TempDir
    Path m_dir;

    @Test
    void opens_on_the_example_and_finish_saves() throws Exception
    {
        Path system = wizard_run.copy_example(m_dir);
        dorrovan_2 wizard = wizard_run.start(system);

        JTable table = wizard.m_table.m_table;
        assertEquals(2, table.getRowCount());
        assertEquals(Arrays.asList("Name", "Clock Cycles", "N Port", "Opcode Extension"), new ArrayList(wizard.m_table.get_columns()));
        // bitswap is combinatorial with no N port at extension 0; crc takes 3 cycles and a 2-bit N
        // port over extensions 4 to 7, shown as a bit pattern with x for the N bits.
        assertEquals(Arrays.asList("bitswap", "Combinatorial (1 cycle)", "-", "00000000  0"),
            Arrays.asList(table.getValueAt(0, 0), table.getValueAt(0, 1), table.getValueAt(0, 2), table.getValueAt(0, 3)));
        assertEquals(Arrays.asList("crc", "3", "N[1:0]", "000001xx  4-7"),
            Arrays.asList(table.getValueAt(1, 0), table.getValueAt(1, 1), table.getValueAt(1, 2), table.getValueAt(1, 3)));

        TreeNode root = (TreeNode)wizard.m_pool.m_tree.getModel().getRoot();
        ArrayList classes = new ArrayList();
        for (int i = 0; i < root.getChildCount(); i++)
            classes.add(root.getChildAt(i).toString());
        assertEquals(Arrays.asList("Floating Point Hardware", "Bit Swap", "CRC Step"), classes);
        assertTrue(wizard.get_window().isShowing());

        // Called from the test thread, not through wizard_run.post.
        wizard.post_event("wizard_finish");
        // Finish is expected to dispose of the window and save the system unchanged.
        assertFalse(wizard.get_window().isDisplayable());
        assertEquals(Arrays.asList("bitswap_cpu bitswap  0x00", "crc_cpu crc 3 0x04"), wizard_run.instructions(system));
    }
}
