// Stand-in for the host's wizard framework (sopc_wizard), which cannot be had: an action posted
// to the wizard. Written for this project from what the wizard calls on it.
package sopc_wizard;

public class sopc_event
{
    private String m_action;

    public sopc_event(String action) {m_action = action;}
    public String get_action() {return m_action;}
}
