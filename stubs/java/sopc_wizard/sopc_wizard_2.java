// Stand-in for the host's wizard framework (sopc_wizard), which cannot be had: the controller
// that holds the root args of the command line. Written for this project from what the wizard
// calls on it.
package sopc_wizard;

import java.util.HashMap;

public class sopc_wizard_2
{
    public static sopc_wizard_2 m_controller;
    // Root args: every --key=value of the command line, and those the wizard sets.
    public HashMap m_root_args = new HashMap();

    public static void log_message(String source, String text)
    {
        System.out.println(source + ": " + text);
    }

    // Decimal, or hexadecimal after 0x; default_value when empty or unparsable.
    public static long parse_long(String s, long default_value)
    {
        s = s.trim();
        try
        {
            if (s.startsWith("0x") || s.startsWith("0X"))
                return Long.parseLong(s.substring(2), 16);
            return Long.parseLong(s);
        }
        catch (NumberFormatException e)
        {
            return default_value;
        }
    }
}
