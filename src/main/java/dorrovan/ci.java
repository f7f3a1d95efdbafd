package dorrovan;

import java.util.ArrayList;
import java.util.Iterator;

import jptf.jptf_2;

import sopc_ptf.sopc_module;
import sopc_ptf.sopc_slave;

public class ci
{
  public static final String CI_MACRO_NAME                  = "ci_macro_name";
  public static final String CI_REQUIRED_MACRO_NAME         = "required_ci_macro_name";
  public static final String CI_CYCLES                      = "ci_cycles";
  public static final String CI_INST_TYPE                   = "ci_inst_type";
  public static final String CI_BUS_NAME                    = "nios_custom_instruction";
  public static final String COMBINATORIAL_INTERNAL_NAME    = "combinatorial";
  public static final String VARIABLE_CYCLE_INTERNAL_NAME   = "variable multicycle";
  public static final String FIXED_MULTICYCLE_INTERNAL_NAME = "fixed multicycle";
  
  // ***************************************************************************
  //
  // A slave has been added to the system. Inspect the added slaves ports to 
  // determine if it needs special handling.
    
  public static void set_ci_slave_details_based_on_ports(sopc_slave slave)
  {
    // Set the type of the ci: combinatorial, variable, or fixed.
    
    if (is_ci_fixed_multicycle(slave))
    {
      // Fixed multicycle is tested first. Variable multicycle is tested only when there is no
      // fixed match, so a slave gets exactly one type.
      set_ci_instruction_type(slave, ci.FIXED_MULTICYCLE_INTERNAL_NAME);
      
      String cycle_count = get_ci_assignment(slave, ci.CI_CYCLES);
      // For fixed multicycle, a missing count or a count of 1 is raised to 2 here;
      // set_ci_cycle_count on its own would keep a 1.
      if (cycle_count.equals("") || cycle_count.equals("1"))
      {
        cycle_count = "2";
      }
      set_ci_cycle_count(slave, cycle_count);
    }
    else if (is_ci_variable_multicycle(slave))
    {
      set_ci_instruction_type(slave, ci.VARIABLE_CYCLE_INTERNAL_NAME);
    }
    else
    {
      set_ci_instruction_type(slave, ci.COMBINATORIAL_INTERNAL_NAME);
    }
    
    // Set the width of the opcode extension. It is taken from the "n" port and
    // will be set to 0 if not present.
    
    int opcode_width = 0;
    jptf_2 port = get_slave_port(slave, "n");
    if (port != null)
    {
      String width = port.get_data_by_path("width");
      try
      {
        // A missing or non-numeric "width" (parseInt also throws NumberFormatException on null)
        // leaves the width at 0.
        opcode_width = Integer.parseInt(width);
      }
      catch (NumberFormatException e)
      { }
    }
    set_ci_opcode_extension_width(slave, opcode_width);
    
  }
  
  // ***************************************************************************
  //
  // Check for ports in the specified slave.

  public static boolean ci_slave_has_ports(sopc_slave slave)
  {
    if (slave.get_child_by_path("PORT_WIRING/PORT") != null)
    {
      return true;
    }
    return false;
  }
  
  // ***************************************************************************
  //
  // Return the JPTF node of the named wire port.
  
  public static jptf_2 get_slave_port(sopc_slave slave, String port_name)
  {                                 
    String port_path = "PORT_WIRING/PORT " + port_name;
    return slave.get_child_by_path(port_path);
  }
  
  // ***************************************************************************
  //
  // Return true if the named port is present in a slave.
  
  public static boolean slave_has_port(sopc_slave slave, String port_name)
  {
    return get_slave_port(slave, port_name) != null;
  }
    
  // ***************************************************************************
  //
  // Check if the specifid slave is a fixed multicycle custom instruction. Look
  // for the presence of the "clk" port and the absence of the "done" port.
  // 
  
  public static boolean is_ci_fixed_multicycle(sopc_slave slave)
  {
    // Both multicycle checks require "clk". A slave without it is classified as combinatorial,
    // whatever other ports it has.
    if (! slave_has_port(slave, "clk"))
    {
      return false;
    }
    if (  slave_has_port(slave, "done"))  // Fixed if this is false
    {
      return false;
    }
    return true;
  }
  
  // ***************************************************************************
  //
  // Check if the specifid slave is a variable multicycle if it has a "clk" port
  // and a "done" port.
  // 
  
  public static boolean is_ci_variable_multicycle(sopc_slave slave)
  {
    if (! slave_has_port(slave, "clk"))
    {
      return false;
    }
    if (! slave_has_port(slave, "done"))
    {
      return false;
    }
    return true;
  }
  
  // ***************************************************************************
  //
  // This method determines if there are already existing instances of the CI 
  // represented by the passed class name. If there is an existing instance
  // return true.
  
  public static boolean unique_ci_already_have_an_instance(String ci_class_name, jptf_2 data)
  {
    // Search the custom instruction slaves of this CPU for instances of the
    // class name.
    
    Iterator slave_itr = get_ci_slave_iterator(data);
    while (slave_itr.hasNext())
    {
      sopc_slave instance = (sopc_slave)slave_itr.next();
      sopc_module parent = instance.get_parent_module();
      // Class names are compared without regard to case.
      if (parent.get_sopc_class_name().equalsIgnoreCase(ci_class_name))
      {
        return true;
      }
    }
    return false;
  }
    
  // ***************************************************************************
  //
  // This method ensures that the custom instruction macro names of a module are
  // unique among all macro names of the CPU. A name that is not unique gets a
  // numeric suffix appended.
  
  public static void ensure_unique_ci_macro_names(jptf_2 data, sopc_module module)
  {
    Iterator slave_itr = get_ci_slave_iterator(data, module);
    while(slave_itr.hasNext())
    {
      ensure_unique_ci_macro_name(data, (sopc_slave)slave_itr.next());
    }
  }    
  
  public static void ensure_unique_ci_macro_name(jptf_2 data, sopc_slave ci_instance)
  {
    // Lowercased, matching the case set_ci_macro_name stores.
    String base_name = get_ci_assignment(ci_instance, ci.CI_MACRO_NAME).toLowerCase(),
           assigned_name = null;
    ArrayList macro_names = get_ci_macro_names_for_cpu_module(data); 
    // The list includes this instance's own name, so a count of 1 means only this instance uses
    // it.
    int     name_count = get_macro_name_count(base_name, macro_names);
    
    // If a name appears once change nothing.
    
    if (name_count == 1) return;
    
    // Find a name that does not appear yet. Start assigning numerics to the
    // end of the base name. Start at 1 and work up.
    
    int     name_suffix = 1;
    assigned_name = base_name + name_suffix;
    // Tries base1, base2, ... until a name is unused. Example: if "foo" and "foo1" are taken, the
    // result is "foo2". The list is finite, so the loop ends.
    while (get_macro_name_count(assigned_name, macro_names) != 0)
    {
      name_suffix++;
      assigned_name = base_name + name_suffix;
    }
    
    // Set the name in the system.
    
    set_assignment(ci_instance, ci.CI_MACRO_NAME, assigned_name);
  }
  
  private static int get_macro_name_count(String name, ArrayList macro_names)
  {
    int count = 0;
    
    for (int i = 0; i < macro_names.size() ; i++)
    {
      if (name.equals(macro_names.get(i)))
      {
        count++;
      }
    }
    
    return count;
  }
  
  // ***************************************************************************
  //
  // Return an array list containing all macro names that have been defined for
  // all slaves custom instructions that are associated with this CPU.
 
  public static ArrayList get_ci_macro_names_for_cpu_module(jptf_2 data)
  {
    
    ArrayList macro_names = new ArrayList();    
    Iterator slave_itr = get_ci_slave_iterator(data);
    while(slave_itr.hasNext())
    {
      macro_names.add(get_ci_assignment((sopc_slave)slave_itr.next(), ci.CI_MACRO_NAME));
    }
    
    return macro_names;
  }
  
  // ***************************************************************************
  //
  // Return an array list containing all macro names that have been defined for 
  // the specified custom instruction module.
  
  public static ArrayList get_ci_macro_names_for_ci_module(jptf_2 data, sopc_module module)
  {
    
    ArrayList macro_names = new ArrayList();
    Iterator slave_itr = get_ci_slave_iterator(data, module);
    while (slave_itr.hasNext())
    {
      macro_names.add(get_ci_assignment((sopc_slave)slave_itr.next(), ci.CI_MACRO_NAME));
    }
    
    return macro_names;    
  }

  // ***************************************************************************
  //
  // Return an iterator over the sopc_slaves that connect to the custom
  // instruction master of the CPU that this data belongs to. This iterator can
  // either return all CI of a cpu module, or all CI for a particular module.
  
  public static Iterator get_ci_slave_iterator(jptf_2 data, sopc_module module)
  {
    
    ArrayList ci_slave_list = new ArrayList();
    // The data of the CPU's "MASTER custom_instruction_master" child is used below to match each
    // slave's master; a CPU without that child has no custom instructions.
    jptf_2 nios_ci_port_node = data.get_child_by_path("MASTER custom_instruction_master");
    if (nios_ci_port_node == null) return ci_slave_list.iterator();
    
    for (int i = 0; i < module.get_child_count(); i++)
    {
      jptf_2 child = module.get_child(i);
      if (child instanceof sopc_slave)
      {
        sopc_slave slave = (sopc_slave)child;
        // Only slaves of the given module that are connected to this CPU's custom instruction
        // master are collected.
        jptf_2 cpu_connection = slave.get_master_by_name(data.get_data(), nios_ci_port_node.get_data());
        if (cpu_connection != null)
        {
          ci_slave_list.add(slave);
        }
      }
    }
    
    // The iterator runs over a list built in full beforehand, so later changes to the module's
    // children do not affect it.
    return ci_slave_list.iterator();
  }
  
  public static Iterator get_ci_slave_iterator(jptf_2 data)
  {
    
    // Get a list of all slaves that exist in all modules. Return an iterator to
    // all slaves that connect to the CPU custom instruction master.
    
    jptf_2 nios_ci_port_node = data.get_child_by_path("MASTER custom_instruction_master");
    // All modules are looked for among the siblings of the CPU data. Only direct slave children of
    // each MODULE node are examined.
    jptf_2 system_node = data.get_parent();
    ArrayList ci_slave_list = new ArrayList(); 
    if (nios_ci_port_node == null) return ci_slave_list.iterator();
    
    // Get a list of all modules and search for instances of slaves.
    
    for (int i = 0; i < system_node.get_child_count(); i++)
    {
      jptf_2 child = system_node.get_child(i);
      if (child.get_name().equals("MODULE"))
      {
        for (int j = 0; j < child.get_child_count(); j++)
        {
          jptf_2 grand_child = child.get_child(j);
          if (grand_child instanceof sopc_slave)
          {
            sopc_slave slave = (sopc_slave)grand_child;
            jptf_2 cpu_connection = slave.get_master_by_name(data.get_data(), nios_ci_port_node.get_data());
            if (cpu_connection != null)
            {
              ci_slave_list.add(slave);
            }
          }
        }
      }      
    }
    
    return ci_slave_list.iterator();
  }

  // ***************************************************************************
  //  
  // Check to see if the name can be used as a CI macro name. The name must be
  // fully a Verilog Identifer and must begin with a legal Verilog character and
  // must not be an unsigned integer.
  //
  // This method can be used to validate the macro name.

  public static boolean is_ci_macro_name_legal(String verilog_identifier)
  {
    // Match the name against regular expressions
    
    // Legal characters for a verilog identifier are in one of these ranges: A-Z
    // a-z 0-9 _. Also the first character cannot be 0-9. 
    
    // So, the ensure legal name we just make sure that it begins with one of
    // these characters:
    
    if ( ! verilog_identifier.matches("[A-Za-z_].*"))
    {
      return false;
    }
    
    // The pattern below represents everything that is legal. It is used to
    // check for illegal characters.
    
    // [\w] - Word characters ([A-Za-z0-9_])
    
    if ( ! verilog_identifier.matches("[\\w]*"))
    {
      return false;
    }
    
    // Return true if it is ok to use this as a verilog identifier.
    return true;
  }

  // ***************************************************************************
  //
  // Get/Set methods for the required macro name assignment.
  
  public static String get_required_ci_macro_name(sopc_slave slave)
  {
    return get_ci_assignment(slave, CI_REQUIRED_MACRO_NAME);
  }
  
  public static boolean has_required_ci_macro_name(sopc_slave slave)
  {
    if ("".equals(ci.get_required_ci_macro_name(slave)))
    {
      return false;
    }
    return true;
  }
  
  // ***************************************************************************

  public static String get_ci_macro_name(sopc_slave slave)
  {
    return get_ci_assignment(slave, CI_MACRO_NAME);
  }
  
  // ***************************************************************************
  
  public static String get_ci_cycle_count(sopc_slave slave)
  {
    return get_ci_assignment(slave, CI_CYCLES);
  }

  // ***************************************************************************
  
  public static String get_ci_instruction_type(sopc_slave slave)
  {
    return get_ci_assignment(slave, CI_INST_TYPE);    
  }
  
  // ***************************************************************************

  public static void set_ci_macro_name(sopc_slave slave, String macro_name)
  {
    set_assignment(slave, CI_MACRO_NAME, macro_name.toLowerCase());
  }

  // ***************************************************************************

  public static void set_ci_cycle_count(sopc_slave slave, String cycle_count_string)
  {
    // Make sure the cycle count string converts to a integer value.
    
    int cycle_count = 2;
    
    try
    {
      cycle_count = Integer.parseInt(cycle_count_string);
    }
    catch (NumberFormatException e)
    {
      cycle_count = 2;
    }
    
    // Unparsable, zero or negative counts become 2. Example: "0" or "abc" is stored as "2"; "1"
    // stays "1".
    if (cycle_count < 1)
    {
      cycle_count = 2;
    }
    
    // The value is written back in normalized decimal form, e.g. "007" is stored as "7".
    set_assignment(slave, CI_CYCLES, Integer.toString(cycle_count));
  }
  
  // ***************************************************************************
  
  public static void set_ci_instruction_type(sopc_slave slave, String type)
  {
    set_assignment(slave, CI_INST_TYPE, type);
  }
  
  // ***************************************************************************
  //
  // Set the base address to the custom instruction opcode extension value,
  // written as a hexadecimal string.
  
  public static void set_ci_opcode_extension(sopc_slave slave, int extension)
  {
    // The opcode extension is stored in the slave's base address field.
    slave.set_base_address(int_as_hex_string(extension));
  }
  
  // ***************************************************************************

  public static int get_ci_opcode_extension(sopc_slave slave)
  {
    int base_address = -1;
    
    try
    {
      // Integer.decode reads the "0x" form written by set_ci_opcode_extension. Any failure,
      // including a missing value, leaves the -1 result.
      base_address = Integer.decode(slave.get_base_address());
    }
    catch (Exception e)
    { }
    return base_address;
  }
  
  // ***************************************************************************
  // 
  // Set the custom instruction opdocde extension width. This value is used to
  // determine the next available opdocde extension value.
  
  public static boolean set_ci_opcode_extension_width(sopc_slave slave, int width)
  {
    // The width is kept in the Address_Width entry as a decimal string, which
    // get_ci_opcode_extension_width reads back.
    return slave.add_child_data("SYSTEM_BUILDER_INFO/Address_Width", Integer.toString(width));
  }  
  
  public static int get_ci_opcode_extension_width(sopc_slave slave)
  {
    int opcode_extension_width = -1;
    
    try
    {
      // A missing or unparsable width yields -1.
      opcode_extension_width  = Integer.decode(slave.get_data_by_path("SYSTEM_BUILDER_INFO/Address_Width"));
    }
    catch (Exception e)
    { }
    return opcode_extension_width;
  }

  // ***************************************************************************
  //
  // Check to see if all of the opcode extensions over all of the custom 
  // instruction instances are legal. This means that for every instruction the
  // opcode extension plus the size of its extension range must not exceed 256.

  public static boolean are_all_opcode_extensions_legal(jptf_2 data)
  {
    
    boolean        all_opcodes_ok = true;
    Iterator       slave_itr = get_ci_slave_iterator(data);
    while(slave_itr.hasNext())
    {
      sopc_slave slave = (sopc_slave)slave_itr.next();
      
      // An instruction occupies 2^width consecutive extensions starting at its own, so the range
      // must end at or below 256. Example: extension 240 with width 4 ends exactly at 256 and
      // passes; width 5 gives 272 and fails. An unreadable extension counts as -1, and an
      // unreadable width (-1) adds (int)0.5 = 0.
      if ((ci.get_ci_opcode_extension(slave) + (int)(Math.pow(2,get_ci_opcode_extension_width(slave)))) > 256)
      {
        all_opcodes_ok = false;
        // One out-of-range instruction is enough, so the scan stops here.
        break;
      }
    }
    
    return all_opcodes_ok;

  }    
  
  // ***************************************************************************
  //
  // The next available opcode assignment for this custom instruction.
   
  public static int get_next_opcode_extension(sopc_slave slave)
  {
    // Example: extension 8 with width 2 covers 8..11, so 12 is the next free value.
    return get_ci_opcode_extension(slave) + (int)(Math.pow(2,get_ci_opcode_extension_width(slave)));
  }
 
  // ***************************************************************************
  // 
  // Un-aligned address are illegal. Align them before use. The following 
  // algorithm does this.

  public static int get_aligned_opcode_extension(int base_address, int instruction_width)
  {    
    int      low_order_alignment_bits = (int)Math.pow(2, instruction_width) - 1;
    
    if ((base_address & low_order_alignment_bits) != 0)
    {
      // Rounds up to the next multiple of 2^instruction_width. Example: base 5, width 2 gives mask
      // 3; 5 & 3 = 1, so (5 | 3) + 1 = 8. An already aligned base, or width 0 (mask 0), is
      // returned unchanged.
      base_address = (base_address | low_order_alignment_bits) + 1;
    }
    
    return base_address;    
  }
 
  // ***************************************************************************
  //
  // Return true if the custom instruction assignments are kept in the slave's
  // SYSTEM_BUILDER_INFO (a ci_macro_name entry is present there). Otherwise
  // they are kept in the parent module's wsa.
  
  private static boolean ci_assignments_are_in_slave_sbi(sopc_slave instance)
  {
    // The presence of ci_macro_name in the slave's SYSTEM_BUILDER_INFO decides where every
    // assignment is stored, not just the macro name.
    if (instance.get_child_by_path("SYSTEM_BUILDER_INFO/" + CI_MACRO_NAME) != null)
    {
      return true;
    }
    return false;
  }  
  
  // ***************************************************************************
  // Find the custom instruction assignments. Search the instance's sbi. If the
  // assignments are there use them. If they are not present get them from the
  // parent module's wsa member.

  private static String get_ci_assignment(sopc_slave instance,  String assignment)
  {
    // This test matches the one in set_assignment, so a value written there is read back from the
    // same place here.
    if (ci_assignments_are_in_slave_sbi(instance))
    {
      
      return instance.get_sbi_assignment(assignment);
    }
        
    return instance.get_parent_module().get_wsa_assignment(assignment);
  }
  
  // ***************************************************************************
  
  private static void set_assignment(sopc_slave instance, String assign_name, String assign_value)
  {
    if (ci_assignments_are_in_slave_sbi(instance))
    {
      instance.set_sbi_assignment(assign_name, assign_value);
    }
    else
    {
      instance.get_parent_module().set_wsa_assignment(assign_name, assign_value);
    }
  }
  
  // ***************************************************************************
  //
  // Disable the custom instruction master port of the CPU.

  public static void disable_ci_master(jptf_2 cpu_port)
  {
    jptf_2 ci_port = cpu_port.get_child_by_path("MASTER custom_instruction_master");
    // cpu_port must have the custom instruction master child; the port is disabled by setting
    // Is_Enabled to "0".
    ci_port.add_child_data("SYSTEM_BUILDER_INFO/Is_Enabled", "0");
  }

  // ***************************************************************************
  //
  // Return the hex string representation of the passed integer. Values of 16
  // and above are prefixed with 0x. Values lesser than 16 prefix with 0x0.
  
  private static String int_as_hex_string(int value)
  {
    // Values below 16 are padded to two hex digits. Example: 10 gives "0x0a" and 255 gives "0xff".
    return (value < 16 ? "0x0" : "0x") + Integer.toHexString(value);
  }
  
}
