// Stand-in for the host's wizard framework (sopc_wizard), which cannot be had: an ITEM node of a
// WIZARD_UI.
package sopc_wizard;

public class sopc_item extends sopc_node
{
}
