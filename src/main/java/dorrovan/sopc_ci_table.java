/*
 * Shows the custom-instruction slaves of the wizard's CPU module as a Swing table, one row per
 * slave, ordered by the value ci.get_ci_opcode_extension returns, with editable name and
 * cycle-count columns. update_table rebuilds the columns and rows from m_wizard and keeps the
 * selection and column widths; m_in_update stops a nested rebuild and keeps update_ui idle while
 * one runs. Cell edits, deletes, reorders and edit-program runs act on the selected slave, record
 * an event through m_wizard and post save, load, update or empty events. In scripted mode, where
 * m_wizard.gui_enabled() is false, the selected slave comes from the root arg
 * selected_instruction_macro_name, which update_ui sets. process_event adds warning messages to
 * the frame, and drop() adds an instruction from a dropped class description.
 */
package dorrovan;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import jptf.jptf_2;

import sopc_library.sopc_class;

import sopc_ptf.sopc_module;
import sopc_ptf.sopc_slave;
import sopc_ptf.sopc_system;

import sopc_wizard.sopc_event;
import sopc_wizard.sopc_message;
import sopc_wizard.sopc_process;
import sopc_wizard.sopc_ui;
import sopc_wizard.sopc_ui_frame;
import sopc_wizard.sopc_ui_table;

// ----------------------------------------------------------------
public class sopc_ci_table extends sopc_ui_table 
{
	/**
	 * Cell text for the two cycle types that have no editable count; is_cell_editable and the cell
	 * renderer compare displayed text against these exact strings, so a change here changes both
	 * in step.
	 */
	private final static String VARIABLE_CYCLE_LABEL = "Variable";
	private final static String COMBINATORIAL_LABEL = "Combinatorial (1 cycle)";

	/**
	 * The titles also serve as column identifiers: get_cell_data, is_cell_editable and both
	 * renderers choose their branch with equals on them. create_table_columns adds only the first
	 * four.
	 */
	protected final String NAME_COLUMN_TITLE = "Name";
	protected final String CYCLE_COUNT_COLUMN_TITLE = "Clock Cycles";
	protected final String N_PORT_COLUMN_TITLE = "N Port";
	protected final String OPCODE_EXT_COLUMN_TITLE = "Opcode Extension";
	protected final String MODULE_COLUMN_TITLE = "PTF Module";

	/**
	 * True while update_table rebuilds the table; a nested update_table skips the rebuild and
	 * update_ui does nothing while it is set.
	 */
	protected boolean m_in_update;
	private DropTarget m_drop_target;

	/**
	 * Set in initialize by casting the frame; the table also registers itself as m_wizard.m_table.
	 * m_system is refreshed from m_wizard.m_ptf_system on each rebuild and used when a module is
	 * deleted.
	 */
	dorrovan_2 m_wizard = null;
	sopc_system m_system;

	// ----------------------------------------------------------------
	public void initialize()
	{
		super.initialize();
		// The frame must be a dorrovan_2, or this cast throws ClassCastException.
		m_wizard = (dorrovan_2)get_frame();
		m_wizard.m_table = this;
		// choose the table's appearance
		m_table.getTableHeader().setFont(m_font_prop_plain);
		m_table.setDefaultRenderer(Object.class,new ci_table_renderer());
		m_table.addMouseListener(new ci_mouse_listener());
		m_table.setDefaultEditor(Object.class,new text_cell_editor(new JTextField()));
		// choose the table's size
		Dimension d = new Dimension(500,m_table.getColumnCount()*m_table.getRowHeight());
		m_pane.setPreferredSize(d);
		set_component(m_pane);
		// update the table
		update_table();
		// The table is the drop listener, so drops on m_table arrive at drop() below.
		m_drop_target = new DropTarget(m_table, 
					DnDConstants.ACTION_COPY_OR_MOVE, this, true);
		// Cleared here as well, after the first rebuild, so update_ui can act from now on.
		m_in_update = false;
	}


	// ----------------------------------------------------------------
	public void update_table()
	{
		// The rebuild runs only once initialized and not already rebuilding; update_ui below still
		// runs when the GUI is enabled.
		if (is_initialized() && !m_in_update)
		{
			m_in_update = true;
			m_system = m_wizard.m_ptf_system;
			// remember the selected row and the column sizes
			int selected_row = m_table.getSelectedRow();
			ArrayList column_widths = save_column_widths();

			empty_table();
			create_table_columns();
			// Widths are reapplied by position, so create_table_columns must add columns in the
			// order save_column_widths read them.
			restore_column_widths(column_widths);

			add_ci_modules_to_table();

			m_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			ListSelectionModel list_model = m_table.getSelectionModel();
			// Clamps the old selection to the new last row: if 5 rows had row 4 selected and one
			// is deleted, row 3 is selected. A selection of -1 stays -1.
			if (selected_row >= get_rows().size())
				selected_row = get_rows().size()-1;
			list_model.setSelectionInterval(selected_row, selected_row);
			m_in_update = false;
		}
		if (m_wizard.gui_enabled())
			update_ui();
	}

	// ----------------------------------------------------------------
	private void create_table_columns()
	{
		TableColumn col;

		// Only Name and Clock Cycles get a text editor; the other two columns are never editable
		// according to is_cell_editable.
		col = add_column(NAME_COLUMN_TITLE);
		col.setHeaderRenderer(new column_header_renderer());
		col.setCellEditor(new text_cell_editor(new JTextField()));

		col = add_column(CYCLE_COUNT_COLUMN_TITLE);
		col.setHeaderRenderer(new column_header_renderer());
		col.setCellEditor(new text_cell_editor(new JTextField()));

		add_column(N_PORT_COLUMN_TITLE).setHeaderRenderer(new column_header_renderer());

		add_column(OPCODE_EXT_COLUMN_TITLE).setHeaderRenderer(new column_header_renderer());
	}

	// ----------------------------------------------------------------
	private ArrayList save_column_widths()
	{
		// One Integer width per column, in get_columns order; restore_column_widths pairs them
		// back by position.
		ArrayList a = new ArrayList();
		Iterator it = get_columns().iterator();
		while (it.hasNext())
		{
			Object column_label = it.next();
			// remember the old column width
			int width = m_table.getColumn(column_label).getWidth();
			a.add(Integer.valueOf(width));
		}
		return a;
	}

	// ----------------------------------------------------------------
	private void restore_column_widths(ArrayList a)
	{
		// on initialization time, does not yet have saved column widths, so pick 
		// some decent values
		if (a == null) return;
		// get default columns widths
		if (a.size() == 0)
		{
			// Reached when no columns existed before the rebuild, so no widths were saved. Default
			// preferred widths in pixels are used, and the loop below then has nothing to apply.
			m_table.getColumn(NAME_COLUMN_TITLE).setPreferredWidth(115);
			m_table.getColumn(CYCLE_COUNT_COLUMN_TITLE).setPreferredWidth(115);
			m_table.getColumn(N_PORT_COLUMN_TITLE).setPreferredWidth(35);
			m_table.getColumn(OPCODE_EXT_COLUMN_TITLE).setPreferredWidth(95);
		}
		// otherwise have previous column widths; use those
		Iterator it_col = get_columns().iterator();
		// Stops at the shorter of the column list and the width list, so a different column count
		// leaves the extra columns at their current width.
		Iterator it_w = a.iterator();
		while (it_col.hasNext() && it_w.hasNext())
		{
			Object column_label = it_col.next();
			Integer width = (Integer)it_w.next();
			m_table.getColumn(column_label).setPreferredWidth(width.intValue());
		}
	}

	private void add_ci_modules_to_table()
	{
		ArrayList instruction_slaves = new ArrayList();
		// The slaves are copied into a list first so they can be sorted before rows are added.
		Iterator it = ci.get_ci_slave_iterator(m_wizard.m_ptf_module);
		while (it.hasNext())
		{
			sopc_slave slave = (sopc_slave)it.next();
			instruction_slaves.add(slave);
		}

		// Ascending opcode extension, e.g. extensions 8 and 4 compare as 4, so the slave at 4
		// becomes the earlier row. Rows therefore appear in extension order whatever order the
		// iterator gives.
		Collections.sort(instruction_slaves,new Comparator()
		{
			public int compare(Object o1,Object o2)
			{
				int opcode_1 = ci.get_ci_opcode_extension((sopc_slave)o1);
				int opcode_2 = ci.get_ci_opcode_extension((sopc_slave)o2);
				return opcode_1 - opcode_2;
			}
		});

		it = instruction_slaves.iterator();
		while (it.hasNext())
		{
			sopc_slave slave = (sopc_slave)it.next();
			add_row(slave);
		}

	}

	// ----------------------------------------------------------------
	public void process_event(sopc_event e)
	{
		sopc_ui_frame frame = get_frame();
		// Without a frame there is nowhere to put messages, so no check runs.
		if (frame == null) return;

		// Cycle counts are reset between the two groups of checks, so any slave with a bad fixed
		// count is rewritten on every event.
		warn_about_invalid_or_repeated_macro_names(frame);
		reset_invalid_ci_cycle_counts();
		warn_about_too_many_custom_instructions(frame);
		warn_about_bad_required_macro_names(frame);
	}

	private void warn_about_invalid_or_repeated_macro_names(sopc_ui_frame frame) 
	{
		ArrayList names_list = ci.get_ci_macro_names_for_cpu_module(m_wizard.m_ptf_module);
		// Sorting makes equal names adjacent, so the second pass only compares each name with the
		// one before it. For example, names add, mul, add sort to add, add, mul and give one
		// uniqueness message for add.
		Collections.sort(names_list);
		Iterator it_names = names_list.iterator();
		while (it_names.hasNext())
		{
			String name = (String)it_names.next();
			if (name.equals("") ||
				!ci.is_ci_macro_name_legal(name))
			{
				// An empty name and a name that ci.is_ci_macro_name_legal rejects both get this
				// message.
				frame.add_message(new sopc_message(1,"Name (" + name + ") is not valid."));
			}
		}

		String last_name = "";
		it_names = names_list.iterator();
		while (it_names.hasNext())
		{
			String name = (String)it_names.next();
			if (name.equals(last_name))
				frame.add_message(new sopc_message(1,"Custom instruction macros must be unique (" + name + ")."));
			last_name = name;
		}
	}

	// ------------------------------------------------------------
	// For each CI module
	private void reset_invalid_ci_cycle_counts()
	{
		int row;
		// Walks every model row by index; validate_ci_cycle_count fetches each row's slave itself.
		for (row=0; row < m_table_model.getRowCount(); row++)
		{
			validate_ci_cycle_count(row);
		}
	}


	private void warn_about_too_many_custom_instructions(sopc_ui_frame frame) 
	{
		// ------------------------------------------------------------
		// warn about too many opcode extensions. 
		if (!ci.are_all_opcode_extensions_legal(m_wizard.m_ptf_module))
			frame.add_message(new sopc_message(1,"There are too many custom "+
				"instructions. All opcode extensions must be between 0 and 255."));
	}

	private void warn_about_bad_required_macro_names(sopc_ui_frame frame) 
	{
		// ------------------------------------------------------------
		Iterator ci_slave_iterator = ci.get_ci_slave_iterator(m_wizard.m_ptf_module);
		while (ci_slave_iterator.hasNext())
		{
			sopc_slave slave = (sopc_slave)ci_slave_iterator.next();
			// Only slaves that declare a required name are checked, and the message quotes both
			// the current and the required name.
			if (ci.has_required_ci_macro_name(slave))
			{
				String required_name = ci.get_required_ci_macro_name (slave);
				String name = ci.get_ci_macro_name(slave);
				if (!name.equals (required_name))
				{
					frame.add_message(new sopc_message(1,"Custom instruction \"" + name + "\" must use name \"" + required_name + "\"."));
				}
			}
		}
	}



	// ----------------------------------------------------------------
	private void validate_ci_cycle_count(int row)
	{
		sopc_slave slave = (sopc_slave)get_row(row);
		// Only fixed multicycle slaves are changed. The stored count is rewritten as a positive
		// decimal string with a default of 2, e.g. "3 cycles" becomes "3" and "abc" becomes "2",
		// and it is written back even when unchanged.
		if (ci.is_ci_fixed_multicycle(slave))
		{
			String cycles = ci.get_ci_cycle_count(slave);
			int i = 2; // default cycles
			try
			{
				String word = get_leading_word(cycles);
				i = Integer.parseInt(word);
			}
			catch (NumberFormatException n)
			{
				i = 2; // default cycles
			}
			// Keeps the stored count at 1 or more.
			if (i <= 0) // non-positive cycles fall back to the default
				i = 2;
			ci.set_ci_cycle_count(slave,Integer.toString(i));
		}
	}



	// ---------------------------------------------------------------------------
	public void edit_selected_instruction()
	{
		// Saves the current state before the selected instruction's module is touched or its edit
		// program runs.
		post_event("save");

		sopc_slave selected_slave = get_selected_instruction_slave();
		if (selected_slave == null)
			return;

		sopc_module module = selected_slave.get_parent_module();
		if (module != null)
		{
			// ------------------------------------------------------------
			jptf_2 recording_node = m_wizard.record_nios_event("instruction_edit","",module.get_data(),ci.get_ci_macro_name(selected_slave),"");
			// ------------------------------------------------------------
			// Make the module visible while it is edited
			jptf_2 module_node = module.get_child_by_path("SYSTEM_BUILDER_INFO/Is_Visible");
			module_node.set_data("1");
			post_event("save");

			// ------------------------------------------------------------
			String class_name = module.get_data_by_path("class");

			// In scripted mode the class version stored in the SCRIPT variable node is checked
			// against the module's class before editing.
			if (!m_wizard.gui_enabled())
			{
				jptf_2 script_node = get_var_node("SCRIPT");
				m_wizard.verify_version(class_name,
					script_node.get_data_by_path("class_version")
					);
			}

			// A module with this class name is edited through the user-defined-interface class's
			// Edit_Program, which is also given its class directory. Any other class runs its own
			// Edit_Program. Both receive the playback mode and, in record mode, the record file.
			if (class_name.equals("altera_nios_custom_instruction"))
			{
				// ------------------------------------------------------------
				sopc_class avalon_user_defined_interface_class = sopc_class.get_class_by_name("altera_avalon_user_defined_interface");
				if (avalon_user_defined_interface_class != null)
				{
					if (recording_node != null)
						recording_node.add_child_data("class_version",avalon_user_defined_interface_class.get_version());

					sopc_process process = new sopc_process(); // process run as Edit_Program
					// When setup_class_cmdline returns false nothing runs here; the module is
					// still hidden again and the table rebuilt below.
					if (process.setup_class_cmdline(avalon_user_defined_interface_class,module.get_data(),"Edit_Program"))
					{
						process.append_cmdline("--class_directory=" + avalon_user_defined_interface_class.get_path());
						process.append_cmdline("--playback_mode=" + get_root_arg("playback_mode"));

						if (m_wizard.record_mode_enabled())
							process.append_cmdline("--record_file=temp_nios_record");
						process.set_run_banner(this,"Nios Wizard","Now running HDL importer");
						int exit_status = process.run(true);
						// Any exit status other than 2 triggers a load, so the state the edit
						// program wrote is read back.
						if (exit_status != 2)
							post_event("load");
						// ------------------------------------------------------------
						if (m_wizard.record_mode_enabled())
						{
							// copy edits from temp_nios_record.ptf into recording_node
							boolean has_edits = m_wizard.merge_script_entries(recording_node,"temp_nios_record.ptf");
							if (!has_edits)
								m_wizard.m_record_ptf.delete_ptf(recording_node);
						}
						// ------------------------------------------------------------
						// refresh the table
						update_table();
					}
				}
			}
			else
			{
				// ------------------------------------------------------------
				sopc_class custom_instruction_class = sopc_class.get_class_by_name(class_name);
				if (custom_instruction_class != null)
				{
					if (recording_node != null)
						recording_node.add_child_data("class_version",custom_instruction_class.get_version());

					sopc_process process = new sopc_process(); // process run as Edit_Program
					if (process.setup_class_cmdline(custom_instruction_class,module.get_data(),"Edit_Program"))
					{
						process.append_cmdline("--playback_mode=" + get_root_arg("playback_mode"));

						if (m_wizard.record_mode_enabled())
							process.append_cmdline("--record_file=temp_nios_record");
						process.set_run_banner(this,"Nios Wizard","Now running wizard for " + module.get_data());
						int exit_status = process.run(true);
						if (exit_status != 2)
							post_event("load");
						// ------------------------------------------------------------
						if (m_wizard.record_mode_enabled())
						{
							// copy edits from temp_nios_record.ptf into recording_node
							boolean has_edits = m_wizard.merge_script_entries(recording_node,"temp_nios_record.ptf");
							if (!has_edits)
								m_wizard.m_record_ptf.delete_ptf(recording_node);
						}
						// ------------------------------------------------------------
						// refresh the table
						update_table();

					}
				}

			}


			// The slave is fetched again after the rebuild; with a GUI this is whatever row is
			// selected at that point.
			sopc_slave slave = get_selected_instruction_slave();
			slave.get_parent_module().get_child_by_path("SYSTEM_BUILDER_INFO/Is_Visible").set_data("0");
			post_event("save");


			// ------------------------------------------------------------
			post_event("load");
			post_event("");
			// ------------------------------------------------------------
			// refresh the table
			update_table();
		}
	}

	// ---------------------------------------------------------------------------
	private sopc_slave get_selected_instruction_slave()
	{
		// A script names its instruction by macro name; without a window no row is selected.
		if (!m_wizard.gui_enabled())
			return get_ci_slave_by_ci_macro_name(get_root_arg("selected_instruction_macro_name"));
		// Returns null when no row is selected; in scripted mode it returns null when no row has
		// the given macro name.
		int selected_row = m_table.getSelectedRow();
		if (selected_row == -1)
			return null;

		return (sopc_slave)get_row(selected_row);
	}


	// ---------------------------------------------------------------------------
	public void delete_selected_instruction_module()
	{
		sopc_slave selected_slave = get_selected_instruction_slave();
		if (selected_slave == null)
			return;

		sopc_module module = selected_slave.get_parent_module();
		if (module != null)
		{
			// Comma-joins the module's macro names for the confirmation text, e.g. add and mul
			// give "add,mul".
			StringBuffer macro_names = new StringBuffer();
			ArrayList list = ci.get_ci_macro_names_for_ci_module(m_wizard.m_ptf_module,module);
			Iterator it = list.iterator();
			while (it.hasNext())
			{
				String name = (String)it.next();
				if (macro_names.length() > 0)
					macro_names.append(",");
				macro_names.append(name);
			}
			// Only the GUI asks for confirmation; any answer other than Yes, including closing the
			// dialog, cancels. Scripted runs delete directly.
			if (m_wizard.gui_enabled())
			{
				int returnVal = JOptionPane.showOptionDialog(
					get_frame().get_window(),
					"Instruction " + module.get_data() + " with Macro " + macro_names.toString() + " will be cleared.",
					"Do you wish to continue?",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,
					null,null,null);
				if (returnVal != JOptionPane.YES_OPTION)
					return;
			}
			// update the nios recording
			m_wizard.record_nios_event("instruction_clear","",module.get_data(),ci.get_ci_macro_name(selected_slave),"");
			// delete the module and its corresponding row in the table
			m_system.delete_module(module);
			m_table_model.delete_row(selected_slave);

			recalculate_opcode_extensions();
			update_table();
			// if there are no instructions, remove the master as well
			if (m_table_model.getRowCount() == 0)
			{
			 	ci.disable_ci_master(m_wizard.m_ptf_module);
			}

			post_event("save");
			post_event("");
		}
	}

	// ---------------------------------------------------------------------------
	public void reorder_modules(String id)
	{
		sopc_slave selected_slave = get_selected_instruction_slave();
		if (selected_slave != null)
		{
			// update the nios recording
			m_wizard.record_nios_event(id,"",selected_slave.get_parent_module().get_data(),ci.get_ci_macro_name(selected_slave),"");
			// get currently selected row and swap its contents with the neighbouring row, wrapping around
			int old_row = m_table_model.get_row_index(selected_slave);
			int new_row = old_row;
			if (id.equals("instruction_up"))
			{
				new_row--;
				if (new_row < 0)
					new_row = m_table.getRowCount()-1;
			}
			else if (id.equals("instruction_down"))
			{
				new_row++;
				if (new_row > m_table.getRowCount()-1)
					new_row = 0;
			}
			swap_rows(old_row,new_row);
			// Extensions are recalculated after the swap, so the rebuild, which sorts by
			// extension, keeps the new order.
			recalculate_opcode_extensions();
			post_event("save");
			post_event("");
			update_table();
			// update_table restores the old row index, so the moved row is selected again here.
			ListSelectionModel list_model = m_table.getSelectionModel();
			list_model.setSelectionInterval(new_row,new_row);
		}
	}

	// ---------------------------------------------------------------------------
	private void recalculate_opcode_extensions()
	{
		// Walks rows in table order starting at offset 0. Each slave that is not base locked gets
		// an extension from ci.get_aligned_opcode_extension, and the offset moves to
		// ci.get_next_opcode_extension for that slave. Base-locked slaves keep their extension and
		// do not move the offset.
		int n_field_offset = 0;
		Iterator it = get_ci_slave_iterator();
		while (it.hasNext())
		{
			sopc_slave ci_slave = (sopc_slave)it.next();
			int width = ci.get_ci_opcode_extension_width(ci_slave);
			if (!ci_slave.is_base_locked())
			{
				n_field_offset = ci.get_aligned_opcode_extension(n_field_offset,width);
				ci.set_ci_opcode_extension(ci_slave,n_field_offset);
				n_field_offset = ci.get_next_opcode_extension(ci_slave);
			}
		}
	}

	// ---------------------------------------------------------------------------
	Iterator get_ci_slave_iterator()
	{
		// Rows in their current table order, which recalculate_opcode_extensions depends on.
		return get_rows().iterator();
	}

	// ---------------------------------------------------------------------------
	public sopc_slave get_ci_slave_by_ci_macro_name(String macro_name)
	{
		// Returns the first row whose macro name matches exactly, or null.
		Iterator it = get_ci_slave_iterator();
		while (it.hasNext())
		{
			sopc_slave ci_slave = (sopc_slave)it.next();
			if (ci.get_ci_macro_name(ci_slave).equals(macro_name))
				return ci_slave;
		}
		return null;
	}

	// --------------------------------------------------------------------
	// sopc_ui_table overrides

	public Object get_cell_data(Object row,Object column)
	{
		sopc_slave slave = (sopc_slave)row;
		if (slave == null)
			return null;

		// Shows an 8-character bit pattern, the first extension and, when the width is above 0,
		// the last one. Extension 4 with width 2 gives 4+4-1=7 and the text "000001xx  4-7"; width
		// 0 gives "00000100  4".
		if (column.equals(OPCODE_EXT_COLUMN_TITLE))
		{
			// usefull debug string...
			int opcode_ext = ci.get_ci_opcode_extension(slave);
			int opcode_extra_bits = ci.get_ci_opcode_extension_width(slave);
			String opcode_ext_bits_str = byte_as_string_of_bits(opcode_ext,opcode_extra_bits);
			StringBuffer sb = new StringBuffer(opcode_ext_bits_str);
			sb.append("  " + opcode_ext);
			int opcode_ext_total = opcode_ext + (1 << opcode_extra_bits) - 1;
			if (opcode_ext_total != opcode_ext)
				sb.append("-" + opcode_ext_total);
			return sb.toString();
		}
		else if (column.equals(N_PORT_COLUMN_TITLE))
		{
			// Width 0 shows "-", width 1 shows "N[0]" and width 3 shows "N[2:0]".
			int opcode_extra_bits = ci.get_ci_opcode_extension_width(slave);
			if (opcode_extra_bits == 0)
				return "-";
			if (opcode_extra_bits == 1)
				return "N[0]";
			return "N[" + (opcode_extra_bits-1) + ":0]";
		}
		else if (column.equals(MODULE_COLUMN_TITLE))
		{
			return slave.get_parent_module().get_data();
		}
		else if (column.equals(NAME_COLUMN_TITLE))
		{
			return ci.get_ci_macro_name(slave);
		}
		else if (column.equals(CYCLE_COUNT_COLUMN_TITLE))
		{
			String instruction_type = ci.get_ci_instruction_type(slave);

			// An empty type or fixed multicycle shows the stored count, or "2" when it is null or
			// empty. Any other type's text is shown as is, and is_cell_editable treats that cell
			// as editable because it matches neither label.
			if (instruction_type.equals("combinatorial"))
			{
				return COMBINATORIAL_LABEL;
			}
			else if (instruction_type.equals("variable multicycle"))
			{
				return VARIABLE_CYCLE_LABEL;
			}
			else if (instruction_type.equals("") || 
				instruction_type.equals("fixed multicycle"))
			{
				String cycle_count = ci.get_ci_cycle_count(slave);
				if (cycle_count == null || cycle_count.equals(""))
				{
					cycle_count = "2";
				}
				return cycle_count;
			}
			else 
			{
				// weird...
				return instruction_type;
			}
		}
		return null;
	}

	/**
	 * Builds the low 8 bits of b most significant first, and shows the extra_bits lowest positions
	 * as x. For example b=4 and extra_bits=2 gives "000001xx". Higher bits of b are ignored.
	 */
	private static String byte_as_string_of_bits (int b, int extra_bits)
	{
		StringBuffer sb = new StringBuffer();
		for (int n = 7; n>=0; n--)
		{
			boolean x = ((b & (1 << n)) != 0);
			if (extra_bits > n) // bits covered by the N field are shown as x
				sb.append("x");
			else if (x)
				sb.append("1");
			else
				sb.append("0");
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------------------
	public void set_cell_data(Object data,Object row,Object column)
	{
		sopc_slave slave = (sopc_slave)row;
		sopc_module module = slave.get_parent_module();

		if (column.equals(NAME_COLUMN_TITLE))
		{
			// Macro names are stored in lower case; an event is recorded and a save posted only
			// when the lowercased name differs from the stored one.
			String name = ((String)data).toLowerCase();
			String old_name = ci.get_ci_macro_name(slave); 
			if (!old_name.equals(name))
			{
				ci.set_ci_macro_name(slave,name);
				m_wizard.record_nios_event("set_macro_name","",module.get_data(),old_name,name);
				post_event("save");
			}
		}
		else if (column.equals(CYCLE_COUNT_COLUMN_TITLE))
		{
			// The edited text is normalized before comparing, e.g. "  3 cycles" becomes "3", so
			// only a real change to the count is recorded.
			String word = get_leading_word((String)data);
			if (!ci.get_ci_cycle_count(slave).equals(word))
			{
				ci.set_ci_cycle_count(slave,word);
				m_wizard.record_nios_event("set_cycles","",module.get_data(),ci.get_ci_macro_name(slave),word);
				post_event("save");
			}
		}
		// The update and empty events are posted on every call, whether or not anything changed.
		post_event("update");
		post_event("");
	}


	private String get_leading_word(String s)
	{
		// Takes the first space-separated word and parses it. Missing, non-numeric or values below
		// 1 become 2, e.g. "0" gives "2" and "12 x" gives "12". Tabs are not separators, so "3\t4"
		// fails to parse and gives "2".
		s = s.trim();
		int sp = s.indexOf(' ');
		if (sp != -1)
			s = s.substring(0,sp);
		int cycle_count = 2;
		try
		{
			cycle_count = Integer.parseInt(s);
			if (cycle_count < 1)
				cycle_count = 2;
		}
		catch (NumberFormatException n)
		{
			cycle_count = 2;       	// default cycle count
		}
		return Integer.toString(cycle_count);
	}


	// ----------------------------------------------------------------
	public boolean is_cell_editable(Object row,Object column)
	{
		if (column.equals(N_PORT_COLUMN_TITLE))
		{
        		return false;
		}
		else if (column.equals(OPCODE_EXT_COLUMN_TITLE))
		{
        		return false;
		}
		else if (column.equals(MODULE_COLUMN_TITLE))
		{
        		return false;
		}
		else if (column.equals(NAME_COLUMN_TITLE))
		{
        		return true;
		}
		else if (column.equals(CYCLE_COUNT_COLUMN_TITLE))
		{
			// A cycle cell is editable only when its displayed text is neither of the two labels
			// and not null.
			String cycle_string = (String)get_cell_data(row,column);
			if (cycle_string == null)
				return false;
			else if (cycle_string.equals(COMBINATORIAL_LABEL))
				return false;
			else if (cycle_string.equals(VARIABLE_CYCLE_LABEL))
				return false;
			else
				return true;
		}
		return false;
	}


	// ----------------------------------------------------------------
	// perform actions on the UI: usually enabling and disabling. 
	public void update_ui()
	{
		// Does nothing during a rebuild. The clear, up and down actions follow whether any row is
		// selected.
		if (!m_in_update)
		{
			int selected_row = m_table.getSelectedRow();
			boolean row_is_selected = (selected_row != -1);

			sopc_ui_frame frame = get_frame();
			frame.set_action_enable("instruction_clear",row_is_selected);
			frame.set_action_enable("instruction_up",row_is_selected);
			frame.set_action_enable("instruction_down",row_is_selected);

			if (row_is_selected)
			{
				sopc_slave slave = (sopc_slave)(get_rows().get(selected_row));
				// Stores the macro name where get_selected_instruction_slave reads it in scripted
				// mode.
				set_root_arg("selected_instruction_macro_name", ci.get_ci_macro_name(slave));
				// ---------------------------
				// if instruction is custom, enable it
				// else, if instruction can call a class, enable it
				// else, don't enable it
				boolean enabled = true;
				// Edit is enabled for the one class name compared here, or for any class that is
				// found and has a non-empty Edit_Program; enable_ui runs only when a row is
				// selected.
				String class_name = slave.get_parent_module().get_data_by_path("class");
				if (!class_name.equals("altera_nios_custom_instruction"))
				{
					sopc_class instruction_class = sopc_class.get_class_by_name(class_name);
					if (instruction_class != null)
					{
						String program = instruction_class.get_program("Edit_Program");
						if (program.equals(""))
							enabled = false;
					}
					else
						enabled = false;
				}
				frame.set_action_enable("instruction_edit",enabled);

				frame.enable_ui();
			}
		}
	}


	// ---------------------------------------------------------------------------
	public void process_table_event(String command_string)
	{
		// Only scripted runs apply these commands, taking the value from the SCRIPT variable node.
		// Macro names are lowercased as in set_cell_data, but cycle values are stored as given,
		// without get_leading_word.
		if(m_wizard.gui_enabled())
			return;

		sopc_slave slave = get_selected_instruction_slave();
		if (slave == null)
			return;
		else
		{
			jptf_2 script_node = get_var_node("SCRIPT");
			if (script_node == null)
				return;	

			String value = script_node.get_data_by_path("value");
			if (command_string.equalsIgnoreCase("set_macro_name"))
			{
				ci.set_ci_macro_name(slave,value.toLowerCase());
			}
			else if (command_string.equalsIgnoreCase("set_cycles"))
			{
				ci.set_ci_cycle_count(slave,value);
			}
		}
	}


	// ---------------------------------------------------------------------------
	// support double-click - edit the instruction
	class ci_mouse_listener extends MouseAdapter 
	{
		public void mousePressed(MouseEvent e) 
		{
			// A double click on a cell that cannot be edited opens the instruction's edit program;
			// editable cells start their text editor on a single click instead.
			if (e.getClickCount() >= 2)
			{
				Point point = e.getPoint();
				int column = m_table.columnAtPoint(point);
				int row = m_table.rowAtPoint(point);
				Object column_name = get_column(column);
				Object row_data = get_row(row);
				if (!is_cell_editable(row_data,column_name))
					edit_selected_instruction();
			}
		}
	}

	// ----------------------------------------------------------------
	class ci_table_renderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected,
			boolean has_focus,int row,int column)
		{
			Object column_name = get_column(column);

			Font font = table.getFont();
			// Selected rows use fixed colours. Editable cells with a value are drawn bold.
			if (isSelected)
			{
				super.setForeground(Color.black);
				super.setBackground(new Color(0x00E0E0FF));
			}
			else
			{
				super.setForeground(table.getForeground());
				super.setBackground(table.getBackground());
			}

			if (value != null)
			{
				if (table.isCellEditable(row,column))
					setFont(new Font(font.getName(), font.getStyle() | Font.BOLD, font.getSize()));
				else
					setFont(font);
			}
			else
			{
				setFont(font);
			}

			// A focused editable cell gets a 2-pixel matte border and the look-and-feel focus
			// colours; an unfocused cell gets an empty 2-pixel border.
			if (has_focus) 
			{
				if (table.isCellEditable(row,column)) 
				{
					setBorder( BorderFactory.createMatteBorder(2,2,2,2,table.getForeground()));
					super.setForeground(UIManager.getColor("Table.focusCellForeground"));
					super.setBackground(UIManager.getColor("Table.focusCellBackground"));
				}
			}
			else 
			{
				setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
			}
	
			setValue(value);

			// only paint the background when it differs from the table's
			Color c = getBackground();
			// The cell paints its background only when that differs from the table's or the table
			// itself is not opaque.
			setOpaque(!(c != null && c.equals(table.getBackground()) &&
				table.isOpaque()));

			// tooltip support
			if (column_name.equals(NAME_COLUMN_TITLE))
			{
				if (value != null)
					setToolTipText("Call from C or assembly language as 'nm_"+value+"'");
				else
					setToolTipText("");
			}
			else if (column_name.equals(CYCLE_COUNT_COLUMN_TITLE))
			{
				if (value != null)
				{
					if (value.equals(VARIABLE_CYCLE_LABEL))
						setToolTipText("A variable cycle custom instruction always completes when the done signal is activated");
					else if (value.equals(COMBINATORIAL_LABEL))
						setToolTipText("A combinatorial custom instruction always completes in 1 cycle");
					else
						setToolTipText("Enter the number of cycles required to execute your combinatorial logic custom instruction");
				}
				else
					setToolTipText("");
			}
			else if (column_name.equals(N_PORT_COLUMN_TITLE))
				setToolTipText("The N-field reserved for this instruction.");
			else if (column_name.equals(OPCODE_EXT_COLUMN_TITLE))
				setToolTipText("The bit pattern and offset of the N-field for this instruction.");
			else
				setToolTipText("");
			return this;
		}
	}

	// ----------------------------------------------------------------
	// renders the column headers with tooltips
	public class column_header_renderer extends DefaultTableCellRenderer
	{
		public column_header_renderer()
		{
			// The TableHeader.cellBorder property is used to render table column header possibly a table column title.
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			setFont(sopc_ui.m_font_prop_plain);
		}

		public Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected,
			boolean hasFocus,int row,int column)
		{
			// tooltip support
			String column_text = (String)value;
			// Only the Name and Clock Cycles headers set a tooltip here; the cycle text is wrapped
			// through wrap_html because it holds a line break.
			if (column_text.equals(NAME_COLUMN_TITLE))
			{
				setToolTipText("Base name for C and assembly language macros");
			}
			else if (column_text.equals(CYCLE_COUNT_COLUMN_TITLE))
			{
				setToolTipText(wrap_html("The number of cycles required to execute your custom instruction."+
					"<br>Fixed at 1 for combinatorial logic, and editable for sequential logic"));
			}

			setValue(value);
			return this;
		}

	}

	// ----------------------------------------------------------------
	class text_cell_editor extends DefaultCellEditor
	{
		public text_cell_editor(final JTextField text_field)
		{
			super(text_field);
			// get auto-select behavior when editing text fields
			text_field.addFocusListener(new text_cell_focus_listener());
			// start editing with one click
			setClickCountToStart(1);
		}
		public Component getTableCellEditorComponent(JTable table,Object value,boolean isSelected,int row,int column)
		{
			// allow component to edit editable cell
			JTextField c = (JTextField)getComponent();
			c.setHorizontalAlignment(SwingConstants.LEFT);	
			c.setBorder(BorderFactory.createLineBorder(Color.black,2));
			// transfer cell data into editable component
			c.setText((String)value);
			return c;
		}
	}

	// ----------------------------------------------------------------
	class text_cell_focus_listener extends FocusAdapter 
	{
		public void focusLost(FocusEvent e) 
		{
			// Leaving the field writes the editor's current value into the edited cell, so text is
			// committed without pressing Enter.
			if (m_table.isEditing())
			{
				CellEditor editor = m_table.getCellEditor();
				if (editor != null)
				{
					Object data = editor.getCellEditorValue();
					m_table.setValueAt(data,m_table.getEditingRow(),m_table.getEditingColumn());
				}
			}
		}
		public void focusGained(FocusEvent e) 
		{
			// Only this class's editors are styled: their text turns bold and is fully selected,
			// with the caret placed at 0 and then moved to the end.
			if (!(m_table.getCellEditor() instanceof text_cell_editor))
				return;

			text_cell_editor editor = (text_cell_editor)m_table.getCellEditor();
			if (editor != null)
			{
				JTextField c = (JTextField)editor.getComponent();
				Font f = m_table.getFont();
				c.setFont(new Font(f.getName(), f.getStyle() | Font.BOLD, f.getSize()));
				c.setCaretPosition(0);
				c.moveCaretPosition(c.getText().length());
			}
		}
	}


	// ---------------------------------------------------------------------------
	public void drop(DropTargetDropEvent dtde)
	{
		// No usable flavor means the drop is rejected.
		DataFlavor transfer_flavor = chooseDropFlavor(dtde);

		if (transfer_flavor == null) 
		{
			dtde.rejectDrop();
			return;
		}
		// Only copy or move drops are accepted.
		if ((dtde.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) == 0) 
		{
			dtde.rejectDrop();
			return;
		}
		Object data = null;
		try 
		{
			// The drop is accepted before the data is read. If reading throws or yields null, the
			// trace is printed and the drop completes as failed.
			dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			Transferable transfer = dtde.getTransferable();
			data = transfer.getTransferData(transfer_flavor);
			if (data == null)
			{
				throw new NullPointerException();
			}
		} 
		catch (Throwable t) 
		{
			t.printStackTrace();
			dtde.dropComplete(false);
			return;
		}

		ListSelectionModel list_model = m_table.getSelectionModel();

		// Selects the row under the drop point.
		int row_being_dropped_into = m_table.rowAtPoint(dtde.getLocation());
		list_model.setSelectionInterval(row_being_dropped_into , row_being_dropped_into );

		// A String is treated as a class description; the drop completes as successful even when
		// no class matches it. Any other data type completes as failed.
		if (data instanceof String)
		{
			// this next item is in the class list
			sopc_class custom_instruction_class = sopc_class.get_class_by_desc((String)data);
			if (custom_instruction_class != null)
			{
				m_wizard.add_instruction_from_class(custom_instruction_class);
			}
			dtde.dropComplete(true);
			return;
		}
		dtde.dropComplete(false);
	}



}
