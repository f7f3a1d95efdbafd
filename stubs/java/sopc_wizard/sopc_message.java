// Stand-in for the host's wizard framework (sopc_wizard), which cannot be had: a message for the
// message area. Written for this project from what the wizard calls on it.
package sopc_wizard;

public class sopc_message
{
    int    m_level;    // 1 error, 2 warning
    String m_html;

    public sopc_message(int level, String html)
    {
        m_level = level;
        m_html  = html;
    }

    public String toString() {return ((m_level == 1) ? "Error: " : "Warning: ") + m_html;}
}
