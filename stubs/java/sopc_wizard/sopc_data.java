// Stand-in for the host's wizard framework (sopc_wizard), which cannot be had: a DATA node of a
// WIZARD_UI, the values a choice writes to the module.
package sopc_wizard;

public class sopc_data extends sopc_node
{
    public boolean has_subsection()
    {
        for (int i = 0; i < get_child_count(); i++)
            if (get_child(i).get_child_count() > 0)
                return true;
        return false;
    }
}
