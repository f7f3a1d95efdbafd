// Stand-in for the host's wizard framework (sopc_wizard), which cannot be had: a table part
// whose rows are objects and whose columns are labels; subclasses give the cells. Written for
// this project from what the wizard calls on it.
package sopc_wizard;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class sopc_ui_table extends sopc_ui implements DropTargetListener
{
    public JTable      m_table;
    public table_model m_table_model;
    public JScrollPane m_pane;
    private Vector     m_rows    = new Vector();
    private Vector     m_columns = new Vector();

    public class table_model extends AbstractTableModel
    {
        public int getRowCount() {return m_rows.size();}
        public int getColumnCount() {return m_columns.size();}
        public String getColumnName(int column) {return m_columns.get(column).toString();}
        public Object getValueAt(int row, int column) {return get_cell_data(m_rows.get(row), m_columns.get(column));}
        public boolean isCellEditable(int row, int column) {return is_cell_editable(m_rows.get(row), m_columns.get(column));}
        public void setValueAt(Object data, int row, int column) {set_cell_data(data, m_rows.get(row), m_columns.get(column));}
        public int get_row_index(Object row) {return m_rows.indexOf(row);}

        public void delete_row(Object row)
        {
            int i = get_row_index(row);
            if (i != -1)
            {
                m_rows.remove(i);
                fireTableRowsDeleted(i, i);
            }
        }
    }

    protected void initialize()
    {
        super.initialize();
        m_table_model = new table_model();
        m_table = new JTable(m_table_model);
        // The columns are made here, so their renderers and editors stay.
        m_table.setAutoCreateColumnsFromModel(false);
        m_table.getTableHeader().setReorderingAllowed(false);
        m_table.setFillsViewportHeight(true);
        m_table.getSelectionModel().addListSelectionListener(e -> update_ui());
        m_pane = new JScrollPane(m_table);
        set_component(m_pane);
    }

    // ----------------------------------------------------------------
    // Overridden by the wizard's table.
    public Object get_cell_data(Object row, Object column) {return null;}
    public void set_cell_data(Object data, Object row, Object column) {}
    public boolean is_cell_editable(Object row, Object column) {return false;}
    public void update_ui() {}

    // ----------------------------------------------------------------
    public TableColumn add_column(Object label)
    {
        TableColumn column = new TableColumn(m_columns.size());
        column.setIdentifier(label);
        column.setHeaderValue(label);
        m_columns.add(label);
        m_table.addColumn(column);
        return column;
    }

    public void empty_table()
    {
        if (m_table.isEditing())
            m_table.getCellEditor().cancelCellEditing();
        m_rows.clear();
        m_columns.clear();
        while (m_table.getColumnCount() > 0)
            m_table.removeColumn(m_table.getColumnModel().getColumn(0));
        m_table_model.fireTableDataChanged();
    }

    public void add_row(Object row)
    {
        m_rows.add(row);
        m_table_model.fireTableRowsInserted(m_rows.size() - 1, m_rows.size() - 1);
    }

    public void swap_rows(int a, int b)
    {
        Collections.swap(m_rows, a, b);
        m_table_model.fireTableDataChanged();
    }

    public Vector get_columns() {return m_columns;}
    public Object get_column(int i) {return m_columns.get(i);}
    public Vector get_rows() {return m_rows;}
    public Object get_row(int i) {return m_rows.get(i);}
    public JTable get_primary() {return m_table;}

    // ----------------------------------------------------------------
    // Drops: the string flavour when offered.
    public DataFlavor chooseDropFlavor(DropTargetDropEvent dtde)
    {
        return dtde.isDataFlavorSupported(DataFlavor.stringFlavor) ? DataFlavor.stringFlavor : null;
    }

    public void drop(DropTargetDropEvent dtde) {dtde.rejectDrop();}
    public void dragEnter(DropTargetDragEvent dtde) {}
    public void dragOver(DropTargetDragEvent dtde) {}
    public void dropActionChanged(DropTargetDragEvent dtde) {}
    public void dragExit(DropTargetEvent dte) {}
}
