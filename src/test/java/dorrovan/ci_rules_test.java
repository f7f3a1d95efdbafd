/*
 * Pins down the results the calls on ci are expected to give for small systems built from PTF
 * text: opcode extension alignment and range, cycle-count normalising, instruction type from
 * ports, macro-name legality and de-duplication, and where assignments are stored. Each test
 * builds its own system through system or wizard_run.system_of, so no state is shared between
 * tests.
 */
package dorrovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import sopc_ptf.sopc_module;
import sopc_ptf.sopc_slave;
import sopc_ptf.sopc_system;

import org.junit.jupiter.api.Test;

// ----------------------------------------------------------------
// The rules of ci that the instruction jobs rest on.
class ci_rules_test
{
    // A CPU and one custom instruction module per entry: "name macro extension width [ports]".
    static sopc_system system(String... instructions) throws Exception
    {
        // Each entry is split on spaces into module name, macro name, Base_Address, Address_Width,
        // then ports written as name:width. For "f f 0 0 clk:1 n:3" this gives MODULE f whose
        // slave s1 has ci_macro_name "f", Base_Address "0" and Address_Width "0", is mastered by
        // cpu/custom_instruction_master, and is wired to PORT clk and PORT n.
        StringBuilder ptf = new StringBuilder("SYSTEM s { MODULE cpu { MASTER custom_instruction_master { } } ");
        for (int i = 0; i < instructions.length; i++)
        {
            String[] f = instructions[i].split(" ");
            ptf.append("MODULE " + f[0] + " { SLAVE s1 { SYSTEM_BUILDER_INFO { ci_macro_name = \"" + f[1] + "\"; Base_Address = \"" + f[2]
                + "\"; Address_Width = \"" + f[3] + "\"; MASTERED_BY cpu/custom_instruction_master { } } PORT_WIRING { ");
            // The colon becomes the opening of the width assignment, so n:3 reads PORT n { width =
            // "3"; }; an entry with only four fields leaves PORT_WIRING empty.
            for (int j = 4; j < f.length; j++)
                ptf.append("PORT " + f[j].replace(":", " { width = \"") + "\"; } ");
            // Closes PORT_WIRING, SLAVE and MODULE in that order.
            ptf.append("} } } ");
        }
        // The last brace closes the SYSTEM section opened in the first append.
        return wizard_run.system_of(ptf + "}");
    }

    static sopc_slave slave(sopc_system system, String module)
    {
        // system names every instruction slave s1, so the module name alone is enough to find it.
        return system.get_any_module_by_name(module).get_slave_by_name("s1");
    }

    @Test
    void opcode_extensions_are_aligned_and_end_by_256() throws Exception
    {
        // The expected values round the extension up to a multiple of 2 to the width: width 2
        // means a multiple of 4, so 5 goes to 8 and 8 stays 8, while width 0 leaves 5 as it is.
        assertEquals(8, ci.get_aligned_opcode_extension(5, 2));
        assertEquals(8, ci.get_aligned_opcode_extension(8, 2));
        assertEquals(5, ci.get_aligned_opcode_extension(5, 0));

        sopc_system system = system("a a 0xfc 2", "b b 0x10 0");
        // a sits at 0xfc with width 2, so it covers 0xfc to 0xff and the next extension after it
        // is 0x100, one past the last of the 256.
        assertEquals(0x100, ci.get_next_opcode_extension(slave(system, "a")));
        // Expected legal because a ends exactly at 0xff and b at 0x10 with width 0 overlaps
        // nothing.
        assertTrue(ci.are_all_opcode_extensions_legal(system.get_any_module_by_name("cpu")));
        ci.set_ci_opcode_extension(slave(system, "a"), 0xfd);
        assertEquals("0xfd", slave(system, "a").get_base_address());
        // 0xfd is not a multiple of 4 and its four extensions would run to 0x100, so the check is
        // expected to fail.
        assertFalse(ci.are_all_opcode_extensions_legal(system.get_any_module_by_name("cpu")));
        ci.set_ci_opcode_extension(slave(system, "a"), 5);
        // The stored Base_Address is expected as two hex digits, so 5 reads back as 0x05.
        assertEquals("0x05", slave(system, "a").get_base_address());
    }

    @Test
    void cycle_counts_are_normalised() throws Exception
    {
        sopc_slave slave = slave(system("a a 0 0"), "a");
        // Each pair is input and expected read-back: leading zeros are dropped, and zero,
        // negatives and non-numbers all come back as 2.
        String[][] cases = {{"007", "7"}, {"1", "1"}, {"0", "2"}, {"-4", "2"}, {"abc", "2"}};
        for (int i = 0; i < cases.length; i++)
        {
            ci.set_ci_cycle_count(slave, cases[i][0]);
            assertEquals(cases[i][1], ci.get_ci_cycle_count(slave));
        }
    }

    @Test
    void ports_give_the_type_the_cycles_and_the_n_port_width() throws Exception
    {
        // f has a clk and a 3-bit n port, v has clk and done, and c has done and an n whose width
        // is not a number.
        sopc_system system = system("f f 0 0 clk:1 n:3", "v v 0 0 clk:1 done:1", "c c 0 0 done:1 n:x");
        ci.set_ci_slave_details_based_on_ports(slave(system, "f"));
        ci.set_ci_slave_details_based_on_ports(slave(system, "v"));
        ci.set_ci_slave_details_based_on_ports(slave(system, "c"));
        // f is expected to be fixed multicycle with 2 cycles and an n width of 3; v is variable
        // multicycle and c combinatorial, both with width 0, so a non-numeric n width counts as 0.
        assertEquals("fixed multicycle 2 3", ci.get_ci_instruction_type(slave(system, "f")) + " " + ci.get_ci_cycle_count(slave(system, "f")) + " " + ci.get_ci_opcode_extension_width(slave(system, "f")));
        assertEquals("variable multicycle 0", ci.get_ci_instruction_type(slave(system, "v")) + " " + ci.get_ci_opcode_extension_width(slave(system, "v")));
        assertEquals("combinatorial 0", ci.get_ci_instruction_type(slave(system, "c")) + " " + ci.get_ci_opcode_extension_width(slave(system, "c")));
    }

    @Test
    void macro_names_are_verilog_identifiers() throws Exception
    {
        // Names may start with a letter or underscore and go on with letters, digits or
        // underscores; a leading digit, a hyphen or an empty name is refused.
        assertTrue(ci.is_ci_macro_name_legal("_a1"));
        assertTrue(ci.is_ci_macro_name_legal("Swap"));
        assertFalse(ci.is_ci_macro_name_legal("1a"));
        assertFalse(ci.is_ci_macro_name_legal("a-b"));
        assertFalse(ci.is_ci_macro_name_legal(""));
    }

    @Test
    void a_repeated_macro_name_gets_the_next_free_number() throws Exception
    {
        // foo is held by a and foo1 by b, so the repeated foo of c is expected to become foo2,
        // while d's unique bar is left unchanged.
        sopc_system system = system("a foo 0 0", "b foo1 1 0", "c foo 2 0", "d bar 3 0");
        sopc_module cpu = system.get_any_module_by_name("cpu");
        ci.ensure_unique_ci_macro_names(cpu, system.get_any_module_by_name("c"));
        ci.ensure_unique_ci_macro_names(cpu, system.get_any_module_by_name("d"));
        assertEquals("foo2 bar", ci.get_ci_macro_name(slave(system, "c")) + " " + ci.get_ci_macro_name(slave(system, "d")));
    }

    @Test
    void assignments_live_in_the_module_when_the_slave_has_no_macro_name() throws Exception
    {
        // The macro name is only in the module's WIZARD_SCRIPT_ARGUMENTS, and the slave's
        // SYSTEM_BUILDER_INFO has none.
        sopc_system system = wizard_run.system_of("SYSTEM s { MODULE cpu { MASTER custom_instruction_master { } } MODULE a { "
            + "WIZARD_SCRIPT_ARGUMENTS { ci_macro_name = \"wsa\"; } SLAVE s1 { SYSTEM_BUILDER_INFO { MASTERED_BY cpu/custom_instruction_master { } } } } }");
        ci.set_ci_cycle_count(slave(system, "a"), "4");
        // With no macro name on the slave, the cycle count is expected under the module's
        // WIZARD_SCRIPT_ARGUMENTS, and the macro name list is read from there too.
        assertEquals("4", system.get_data_by_path("MODULE a/WIZARD_SCRIPT_ARGUMENTS/ci_cycles"));
        assertEquals("[wsa]", ci.get_ci_macro_names_for_cpu_module(system.get_any_module_by_name("cpu")).toString());
    }
}
