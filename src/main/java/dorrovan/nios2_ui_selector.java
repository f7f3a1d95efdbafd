package dorrovan;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import jptf.jptf_2;

import sopc_wizard.sopc_data;
import sopc_wizard.sopc_item;
import sopc_wizard.sopc_node;
import sopc_wizard.sopc_ui;

/** This component implements the UI for a selector tabcomponent
 *
 */
public class nios2_ui_selector extends sopc_ui
{
    protected JTable m_table;
    protected JTable m_row_headers;

    public void initialize()
    {
        super.initialize();

        String lightrowfirst_str = get_assignment("lightrowfirst", "0");
        // Any value other than "0" or "false" turns this on, so the default "0" leaves row 0 on
        // the blue background.
        boolean lightrowfirst = !lightrowfirst_str.equals("0") && !lightrowfirst_str.equals("false");

        SelectorTableModel model = new SelectorTableModel();
        SelectorTableModel row_header_model = new SelectorTableModel();

        sopc_node section = null;

        // look for labels section, if found, use as row headers
        section = this.get_selector_labels();

        if (section != null)
        {
            // The labels section becomes the single column of a separate table that is shown as
            // the scroll pane's row header.
            row_header_model.addColumn(section);
        }

        // add all visible selector cases to table model
        Vector sections = this.get_selector_sections();
        for (int i = 0; i < sections.size(); i++)
        {
            section = (sopc_node) sections.get(i);

            // Only a literal "0" hides a section. Any other value, including an empty one, keeps
            // it as a column.
            if (!section.get_data_by_path("visible").equals("0"))
            {
                model.addColumn(section);
            }
        }

        m_table = create_table(model, lightrowfirst, false);
        m_row_headers = create_table(row_header_model, lightrowfirst, true);
        m_row_headers.setColumnSelectionAllowed(false);
        m_row_headers.setCellSelectionEnabled(false);

        // Every change of the selected column is reported through post_event(). Selecting a column
        // from code reports it too.
        m_table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
                public void columnMarginChanged()
                {
                }

                public void columnAdded(TableColumnModelEvent evt)
                {
                };

                public void columnMarginChanged(ChangeEvent evt)
                {
                };

                public void columnMoved(TableColumnModelEvent evt)
                {
                };

                public void columnRemoved(TableColumnModelEvent evt)
                {
                };

                public void columnSelectionChanged(ListSelectionEvent evt)
                {
                    post_event();
                };
            });

        // The header table and the main table size their rows independently. Each pair is set to
        // the taller height so the rows line up across the viewport.
        for (int i = 0; i < m_table.getRowCount(); i++)
        {
            int row_header_height = m_row_headers.getRowHeight(i);
            int table_height = m_table.getRowHeight(i);

            if (row_header_height > table_height)
            {
                m_table.setRowHeight(i, row_header_height);
            }
            else
            {
                m_row_headers.setRowHeight(i, table_height);
            }
        }

        JScrollPane scroll_pane = new JScrollPane(m_table);
        JViewport row_headers = new JViewport();
        row_headers.setView(m_row_headers);
        // The row header viewport is pinned to the label table's width so the labels are not
        // clipped.
        row_headers.setPreferredSize(m_row_headers.getPreferredSize());
        scroll_pane.setRowHeader(row_headers);

        JTableHeader table_header = m_row_headers.getTableHeader();

        if (table_header != null)
        {
            scroll_pane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, table_header);
        }

        // The preferred width covers both tables, so nothing scrolls horizontally at the initial
        // size.
        Dimension size = m_table.getPreferredSize();
        size.width += m_row_headers.getPreferredSize().width;
        scroll_pane.setPreferredSize(size);
        scroll_pane.setBorder(BorderFactory.createEmptyBorder());

        set_component(scroll_pane);
    }

    // returns the ptf data section that has the same name as our current state
    // or falls back to the state passed in
    protected  sopc_node get_data_section(sopc_node new_state)
    {
        sopc_node section = null;

        //  check to see if there is a ptf data section with the same name
        //  as the selected column of the table
        //

        section = super.get_data_section((sopc_node) this.get_child_by_path("SECTION " + this.get_value()));

        if (section == null)
        {
            //  yes I want to check the ptf ancestor
            //
            section = super.get_data_section(new_state);
        }

        return section;
    }

    public boolean update_from_source()
    {
        boolean status = false;

        // set_silent returns the previous mode. That mode is put back once the selection has been
        // settled.
        boolean saved_silent_mode = set_silent(true);

        SelectorTableModel model = (SelectorTableModel) m_table.getModel();
        // The enable flags are refreshed before any selection is attempted, because the column
        // selection model checks them.
        model.updateEnableSettings();

        if (this.get_child_by_path("DATA") == null)
        {
            //  we search for the general ptf ancestor
            //
            jptf_2 ptf = get_context_data("");

            if (ptf == null)
            {
                set_silent(saved_silent_mode);
                return false;
            }

            Vector sections = this.get_selector_sections();

            //  now I have to look for a matching data section by name
            //
            for (int i = 0; i < sections.size(); i++)
            {
                sopc_node section = (sopc_node) sections.get(i);
                sopc_data p = (sopc_data) section.get_child_by_path("DATA");

                if (p != null)
                {
                    String section_name = "";

                    // A DATA node without subsections is copied under the default context string.
                    // Otherwise the section name stays empty.
                    if (!p.has_subsection())
                    {
                        section_name = get_default_context_string();
                    }

                    // The first section whose data copies in becomes the selection, and the
                    // remaining sections are not tried.
                    if (copy_ptf_to_ui(this, ptf, p, section_name, true))
                    {
                        status = true;
                        set_value(section.get_data());
                        break;
                    }
                }

            }
        }
        else
        {
            status = super.update_from_source();
        }

        if (!status)
        {
            //  no context object found at all
            //  select the first one
            //
            m_table.setColumnSelectionInterval(0, 0);
        }

        set_silent(saved_silent_mode);

        return status;
    }

    // get children SECTION nodes with data() that isn't "labels"
    private Vector get_selector_sections()
    {
        Vector sections = new Vector();

        for (int i = 0; i < this.get_child_count(); i++)
        {
            sopc_node node = this.get_child_node(i);

            if (node.get_name().equals("SECTION"))
            {
                if (!node.get_data().equals("labels"))
                {
                    sections.add(node);
                }
            }
        }

        return sections;
    }

    // get children SECTION node with data() == "labels"
    private sopc_node get_selector_labels()
    {
        sopc_node node = null;

        for (int i = 0; i < this.get_child_count(); i++)
        {
            node = this.get_child_node(i);

            if (node.get_name().equals("SECTION"))
            {
                if (node.get_data().equals("labels"))
                {
                    return node;
                }
            }
        }

        return null;
    }

    /**
     * Create table with the given model.  Rows alternate their background color.
     * if lightRowFirst is true, row 0 will be painted with the light color
     * if isLabelTable is false, cell borders/radio buttons will be displayed
     */
    private JTable create_table(TableModel model, boolean lightRowFirst, boolean isLabelTable)
    {
        JTable table = new JTable(model)
			{
				// One renderer instance is shared by every cell of this table, so each call must
				// set or clear its icon and border.
				private TableCellRenderer m_renderer = create_table_cell_renderer(lightRowFirst, isLabelTable);

				public TableCellRenderer getCellRenderer(int row, int column)
				{
					return m_renderer;
				}

				public boolean isCellEditable(int row, int column)
				{
					return false;
				}
			};

        TableColumnModel table_column_model = table.getColumnModel();
        // Installing this model first means every later selection request goes through the enabled
        // check.
        table_column_model.setSelectionModel(create_column_selection_model(table));

        table.setTableHeader(null);
        table.setRowSelectionAllowed(false);
        table.setColumnSelectionAllowed(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setShowHorizontalLines(false);
        table.setGridColor(Color.lightGray);
        // The 1-pixel horizontal spacing with no horizontal lines draws only vertical separators
        // between columns.
        table.setIntercellSpacing(new Dimension(1, 0));
        // Auto-resize is off so the uniform widths from set_column_widths are kept.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        set_row_heights(table);
        set_column_widths(table);

        table.doLayout();
        return table;
    }

    /**
     * Subclass the DefaultListSelectionModel to disallow selection of disabled columns
     */
    private ListSelectionModel create_column_selection_model(JTable table)
    {
        return new DefaultListSelectionModel()
			{
				public void setSelectionInterval(int index0, int index1)
				{
					// Only index0 is checked. A click on a disabled column is dropped and the
					// previous selection stays.
					if (is_column_enabled(table, index0))
					{
						super.setSelectionInterval(index0, index1);
					}
				}

				public void setLeadSelectionIndex(int index)
				{
					if (is_column_enabled(table, index))
					{
						super.setLeadSelectionIndex(index);
					}
				}
			};
    }

    /**
     *  Return a subclassed DefaultTableCellRenderer that handles the following:
     *     - Alternate row colors, starting with the light color if lightRowFirst == true
     *     - Color the background of the column using opaque color instead of transparent
     *     - Paint a bevel border on the first row of enabled columns
     *     - 2d radio button on the first row of non-label tables
     */
    DefaultTableCellRenderer create_table_cell_renderer(boolean lightRowFirst, boolean isLabelTable)
    {
        // The offset flips row parity. With lightRowFirst, row 0 counts as odd and gets white
        // (0xffffff). Without it, row 0 is even and gets 0xC8DBF2.
        final int row_offset = lightRowFirst ? 1 : 0;

        return new DefaultTableCellRenderer()
			{
				private Color m_even_bgcolor = new Color(0xC8DBF2);
				private Color m_odd_bgcolor = new Color(0xffffff);
				private Color m_even_selected_bgcolor = new Color(0x8EB6E6);
				private Color m_odd_selected_bgcolor = new Color(0xC8DBF2);
				private Color m_even_disabled_bgcolor = new Color(0xEEEEEE);
				private Color m_odd_disabled_bgcolor = new Color(0xffffff);
				private Color m_default_bgcolor = new Color(0xffffff);

				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
				{
					// The selection and focus flags passed up are false, so the default renderer
					// applies neither its own selection colours nor a focus border. The colour is
					// chosen below from isSelected. Passing hasFocus false also resets the border,
					// which clears a bevel left from row 0.
					DefaultTableCellRenderer component = (DefaultTableCellRenderer) super.getTableCellRendererComponent(table, value, false, false, row, column);
					component.setVerticalAlignment(SwingConstants.TOP);

					boolean even_row = ((row + row_offset) % 2) == 0;
					boolean column_is_enabled = is_column_enabled(table, column);
					Color color = m_default_bgcolor;

					//todo consult UI manager instead?
					if (column_is_enabled)
					{
						if (even_row && isSelected)
						{
							color = m_even_selected_bgcolor;
						}
						else if (even_row && !isSelected)
						{
							color = m_even_bgcolor;
						}
						else if (!even_row && isSelected)
						{
							color = m_odd_selected_bgcolor;
						}
						else if (!even_row && !isSelected)
						{
							color = m_odd_bgcolor;
						}
					}
					else if (even_row)
					{
						color = m_even_disabled_bgcolor;
					}
					else
					{
						color = m_odd_disabled_bgcolor;
					}

					//set/use background color
					component.setBackground(color);

					//draw cell borders
					if (column_is_enabled)
					{
						if (!isLabelTable && (row == 0))
						{
							// The bevel is lowered on the selected column and raised on the
							// others.
							component.setBorder(BorderFactory.createBevelBorder(isSelected ? BevelBorder.LOWERED : BevelBorder.RAISED));
						}
					}

					//draw 2d radio button
					if (!isLabelTable && (row == 0))
					{
						component.setIcon(new SelectorRadioButtonIcon(isSelected, column_is_enabled));
					}
					else
					{
						// The shared renderer keeps its last icon, so it has to be cleared for
						// every cell outside the radio button row.
						component.setIcon(null);
					}

					return component;
				}
			};
    }

    /**
     * Return true if the selector column is not disabled
     */
    boolean is_column_enabled(JTable table, int column)
    {
        SelectorTableModel model = (SelectorTableModel) table.getModel();
        return model.isEnabled(column);
    }

    public String get_value()
    {
        int column = m_table.getSelectedColumn();

        // With no selected column, the first column's name is returned. The table must have at
        // least one column.
        if (column < 0)
        {
            column = 0;
        }

        return m_table.getColumnName(column);
    }

    public void set_value(String str)
    {
        for (int i = 0; i < m_table.getColumnCount(); i++)
        {
            // The match is by column name, which is the section's data. An unknown name leaves the
            // selection unchanged. A disabled column is refused by the selection model.
            if (m_table.getColumnName(i).equals(str))
            {
                m_table.setColumnSelectionInterval(i, i);
                break;
            }
        }
    }

    Vector get_item_labels(sopc_node section)
    {
        Vector items = new Vector();

        //  I search for all items and save either
        //  the title or
        //  the node by data_by_path
        //
        for (int i = 0; i < section.get_child_count(); i++)
        {
            sopc_node node = section.get_child_node(i);

            if (node instanceof sopc_item)
            {
                // A single space is the fallback when there is no title, or when the value path
                // does not resolve.
                String title = ((sopc_item) node).get_assignment("title", " ");

                String value_path = ((sopc_item) node).get_assignment("value");

                // A non-empty value path overrides the title with the data of the node it points
                // to.
                if (!value_path.equals(""))
                {
                    jptf_2 v = this.get_child_by_path(value_path);

                    if (v == null)
                    {
                        title = " ";
                    }
                    else
                    {
                        title = v.get_data();
                    }
                }

                items.add(title);
            }
        }

        return items;
    }

    private void set_row_heights(JTable table)
    {
        for (int y = 0; y < table.getRowCount(); y++)
        {
            // minimum is a single line of text
            int row_height = 17;

            for (int x = 0; x < table.getColumnCount(); x++)
            {
                row_height = Math.max(row_height, table.prepareRenderer(table.getCellRenderer(y, x), y, x).getPreferredSize().height);
            }

            // add margin
            row_height += table.getRowMargin() * 2;

            table.setRowHeight(y, row_height);
        }
    }

    private void set_column_widths(JTable table)
    {
        // all columns get the width of the widest cell
        int column_width = 0;

        for (int x = 0; x < table.getColumnCount(); x++)
        {
            int width = 0;

            for (int y = 0; y < table.getRowCount(); y++)
            {
                width = Math.max(width, table.prepareRenderer(table.getCellRenderer(y, x), y, x).getPreferredSize().width);

                if (width > column_width)
                {
                    column_width = width;
                }
            }
        }

        // Together with the +1 below, the preferred width is the widest cell plus 2. A widest cell
        // of 80 gives 82.
        column_width++; // add another pixels for luck

        for (int x = 0; x < table.getColumnCount(); x++)
        {
            // column_width must not be less than 1
            table.getColumnModel().getColumn(x).setPreferredWidth(column_width + 1);
        }
    }

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    /**
     * Utility class for a simple 2d radio button.  Used in nios2_ui_selector
     */
    public class SelectorRadioButtonIcon implements Icon, SwingConstants
    {
        private boolean m_selected;
        private boolean m_enabled;
        private static final int m_diameter = 10;
        private static final int m_inset = 3;
        private static final int x_indent = 2;

        public SelectorRadioButtonIcon(boolean s, boolean column_is_enabled)
        {
            m_selected = s;
            m_enabled = column_is_enabled;
        }

        public int getIconHeight()
        {
            return m_diameter;
        }

        public int getIconWidth()
        {
            // The width includes x_indent, which paintIcon shifts by, so the label text is not
            // drawn over the circle.
            return m_diameter + x_indent;
        }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g2.translate(x + x_indent, y);

            //this backgrounds borders needs to match the table's background
            g2.setColor(Color.white);
            // The white fill sits one pixel inside the outline, so the circle's interior hides the
            // row background.
            g2.fillOval(1, 1, m_diameter - 1, m_diameter - 1);

            //paint circle
            g2.setColor(m_enabled ? Color.black : Color.gray);
            g2.drawOval(0, 0, m_diameter, m_diameter);

            //paint inner, filled area
            if (m_selected)
            {
                // With diameter 10 and inset 3, the dot is 5 pixels wide at (3,3), centred in the
                // circle.
                g2.fillOval(m_inset, m_inset, m_diameter - 2 * m_inset + 1, m_diameter - 2 * m_inset + 1);
            }

            // The translation is undone so the caller's Graphics has its original origin again.
            g2.translate(0 - x - x_indent, 0 - y);
        }
    }

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    /**
     * Subclassed DefaultTableModel used to hold state information related to the Selector UI.
     */
    private class SelectorTableModel extends DefaultTableModel
    {
        ArrayList m_ptfPaths = new ArrayList(); //contains the ptf path of each column's data, if it exists, else null
        ArrayList m_enabled = new ArrayList(); //contains a 'Boolean' for each column indicating if it is enabled or not

        SelectorTableModel()
        {
        }

        public Object getValueAt(int row, int column)
        {
            String value = (String) super.getValueAt(row, column);

            //return the appropriate html text for the current enable state
            String color = (isEnabled(column) ? "#000000" : "#808080");
            // Disabled columns are rendered in grey text (#808080) and enabled ones in black.
            String html = "<html><body text='" + color + "'>";

            if (value.startsWith("<html>"))
            {
                // Every "<html>" in the label is removed, not only the leading one. The label is
                // then wrapped in one html body, so "<html>a<br>b" becomes "<html><body
                // text='#000000'>a<br>b</body></html>".
                value = value.replaceAll("<html>", "");
            }

            return html + value + "</body></html>";
        }

        public boolean isEnabled(int column)
        {
            Boolean b = (Boolean) (m_enabled.get(column));

            // A missing (null) flag counts as enabled.
            return (b != null) ? b.booleanValue() : true;
        }

        /**
         * Adds a column holding the item labels of the given section.
         */
        public void addColumn(sopc_node section)
        {
            // add all sections to model
            Vector items = get_item_labels(section);
            super.addColumn(section.get_data(), items);

            //add the path for this column
            //strip the selector's own path, leaving the path relative to the selector
            String pathToRoot = section.get_path_to_root();
            String myPathToRoot = get_path_to_root();
            // This removes the selector's path plus one separator character. It assumes the
            // section's path starts with the selector's path.
            String ptfpath = pathToRoot.substring(myPathToRoot.length() + 1);
            m_ptfPaths.add(ptfpath);

            //cache whether this section is enabled or disabled
            boolean enabled = !section.get_data_by_path("enable").equals("0");
            // Index i of m_ptfPaths and m_enabled always refers to model column i, because both
            // are appended in the same call as the column.
            m_enabled.add(Boolean.valueOf(enabled));
        }

        /**
         * Run through the tablemodel's ptf paths and update the enable state of each column.
         */
        public void updateEnableSettings()
        {
            for (int i = 0; i < m_ptfPaths.size(); i++)
            {
                String path = (String) m_ptfPaths.get(i);

                if (path != null)
                {
                    // The path is resolved from the selector, which matches how it was made
                    // relative in addColumn. If the node no longer resolves, the cached flag is
                    // kept.
                    sopc_node n = (sopc_node) (get_child_by_path(path));

                    if (n != null)
                    {
                        boolean enabled = !n.get_data_by_path("enable").equals("0");
                        m_enabled.set(i, Boolean.valueOf(enabled));
                    }
                }
            }
        }
    }
}
