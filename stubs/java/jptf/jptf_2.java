// Stand-in for the host's PTF data library (jptf), which cannot be had: a PTF file read into a
// tree of nodes and written back. Written for this project from what the wizard calls on it.
package jptf;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Vector;

/**
 * One node of a PTF tree: a name, its data and its children (the elements of this Vector). An
 * assignment is a node with no children. Nodes are equal only to themselves.
 */
public class jptf_2 extends Vector
{
    protected jptf_2 m_parent;
    protected String m_name;
    protected String m_data;

    public jptf_2(jptf_2 parent, String name, String data)
    {
        m_parent = parent;
        m_name   = name;
        m_data   = data;
    }

    public String get_name() {return m_name;}
    public String get_data() {return m_data;}
    public void set_data(String data) {m_data = data;}
    public jptf_2 get_parent() {return m_parent;}
    public void set_parent(jptf_2 parent) {m_parent = parent;}
    public int get_child_count() {return size();}
    public jptf_2 get_child(int i) {return (jptf_2)get(i);}
    public void delete_ptf(jptf_2 child) {removeElement(child);}
    public boolean equals(Object o) {return this == o;}
    public int hashCode() {return System.identityHashCode(this);}

    // The children that are instances of type, in order.
    public Vector get_children_of(Class type)
    {
        Vector children = new Vector();
        for (int i = 0; i < get_child_count(); i++)
            if (type.isInstance(get_child(i)))
                children.add(get_child(i));
        return children;
    }

    // ----------------------------------------------------------------
    // Paths are components joined by '/', each "NAME" (the first child of that name) or
    // "NAME data".
    public jptf_2 get_child_by_path(String path)
    {
        return find_or_build_path(path, false);
    }

    public String get_data_by_path(String path)
    {
        jptf_2 node = get_child_by_path(path);
        return (node == null) ? "" : node.get_data();
    }

    public jptf_2 find_or_build_path(String path, boolean build)
    {
        jptf_2 node = this;
        String[] components = path.split("/");
        for (int i = 0; i < components.length && node != null; i++)
        {
            int sp = components[i].indexOf(' ');
            String name = (sp == -1) ? components[i] : components[i].substring(0, sp);
            String data = (sp == -1) ? null : components[i].substring(sp + 1);
            jptf_2 child = null;
            for (int j = 0; j < node.size() && child == null; j++)
            {
                jptf_2 c = node.get_child(j);
                if (c.get_name().equals(name) && (data == null || c.get_data().equals(data)))
                    child = c;
            }
            if (child == null && build)
            {
                child = node.make_child(new jptf_2(null, name, (data == null) ? "" : data));
                node.addElement(child);
            }
            node = child;
        }
        return node;
    }

    public boolean add_child_data(String path, String value)
    {
        jptf_2 node = find_or_build_path(path, true);
        if (node.get_data().equals(value))
            return false;
        node.set_data(value);
        return true;
    }

    public void set_data(String path, int value)
    {
        add_child_data(path, Integer.toString(value));
    }

    // ----------------------------------------------------------------
    // Builds an empty child of this node named like source; subclasses choose the node type.
    protected jptf_2 make_child(jptf_2 source)
    {
        return new jptf_2(this, source.get_name(), source.get_data());
    }

    // A child of this node (not yet added) built like source, with copies of its children.
    public jptf_2 copy_child(jptf_2 source)
    {
        jptf_2 copy = make_child(source);
        for (int i = 0; i < source.get_child_count(); i++)
            copy.addElement(copy.copy_child(source.get_child(i)));
        return copy;
    }

    // ----------------------------------------------------------------
    // Reads the nodes of PTF text in as children of this node:
    //   NAME [data] { ... }   or   name = "value";   with # comments.
    public void read_ptf(Reader reader) throws IOException
    {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        for (int n; (n = reader.read(buffer)) > 0; )
            text.append(buffer, 0, n);
        reader.close();
        ArrayList tokens = tokenize(text.toString());
        if (read_children(tokens, 0) != tokens.size())
            throw new IOException("PTF: unexpected '}'");
    }

    // Tokens: "{", "}", "=", ";" or a value, which starts with '"' (quoted or bare alike).
    private static ArrayList tokenize(String s) throws IOException
    {
        ArrayList tokens = new ArrayList();
        int i = 0;
        while (i < s.length())
        {
            char c = s.charAt(i);
            if (Character.isWhitespace(c))
                i++;
            else if (c == '#')
                while (i < s.length() && s.charAt(i) != '\n') i++;
            else if ("{}=;".indexOf(c) != -1)
            {
                tokens.add(String.valueOf(c));
                i++;
            }
            else if (c == '"')
            {
                StringBuilder value = new StringBuilder("\"");
                for (i++; i < s.length() && s.charAt(i) != '"'; i++)
                {
                    if (s.charAt(i) == '\\' && i + 1 < s.length())
                        i++;
                    value.append(s.charAt(i));
                }
                if (i++ >= s.length())
                    throw new IOException("PTF: unterminated string");
                tokens.add(value.toString());
            }
            else
            {
                int start = i;
                while (i < s.length() && is_word_char(s.charAt(i))) i++;
                tokens.add("\"" + s.substring(start, i));
            }
        }
        return tokens;
    }

    private static boolean is_word_char(char c)
    {
        return !Character.isWhitespace(c) && "{}=;\"#".indexOf(c) == -1;
    }

    private int read_children(ArrayList tokens, int i) throws IOException
    {
        while (i < tokens.size() && !tokens.get(i).equals("}"))
        {
            String name = value_at(tokens, i++);
            String data = "";
            if (i < tokens.size() && ((String)tokens.get(i)).startsWith("\""))
                data = value_at(tokens, i++);
            String next = (i < tokens.size()) ? (String)tokens.get(i++) : "";
            jptf_2 child = make_child(new jptf_2(null, name, data));
            addElement(child);
            if (next.equals("="))
            {
                child.set_data(value_at(tokens, i++));
                if (i >= tokens.size() || !tokens.get(i++).equals(";"))
                    throw new IOException("PTF: ';' expected after " + name);
            }
            else if (next.equals("{"))
            {
                i = child.read_children(tokens, i);
                if (i++ >= tokens.size())
                    throw new IOException("PTF: '}' expected for " + name);
            }
            else
                throw new IOException("PTF: '=' or '{' expected after " + name);
        }
        return i;
    }

    private static String value_at(ArrayList tokens, int i) throws IOException
    {
        String token = (i < tokens.size()) ? (String)tokens.get(i) : "";
        if (!token.startsWith("\""))
            throw new IOException("PTF: value expected, found '" + token + "'");
        return token.substring(1);
    }

    // ----------------------------------------------------------------
    // Writes the children of this node as PTF text, three spaces an indent level. A childless
    // node is written as an assignment unless its name is upper case (a section).
    public void write_ptf(Writer writer) throws IOException
    {
        write_children(writer, "");
        writer.close();
    }

    private void write_children(Writer w, String indent) throws IOException
    {
        for (int i = 0; i < size(); i++)
        {
            jptf_2 c = get_child(i);
            String name = c.get_name();
            if (c.size() == 0 && !name.equals(name.toUpperCase()))
            {
                w.write(indent + name + " = " + quote(c.get_data()) + ";\n");
                continue;
            }
            String data = c.get_data();
            boolean bare = !data.equals("") && data.chars().allMatch(ch -> is_word_char((char)ch));
            w.write(indent + name + (data.equals("") ? "" : " " + (bare ? data : quote(data))) + "\n");
            w.write(indent + "{\n");
            c.write_children(w, indent + "   ");
            w.write(indent + "}\n");
        }
    }

    private static String quote(String s)
    {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
