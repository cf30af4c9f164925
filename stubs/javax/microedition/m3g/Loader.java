// Stand-in for the JSR-184 class Loader: it reads no binary M3G data, only the project's
// placeholder text format, and builds the objects it names:
//
//   M3GSTUB 1                                     header line
//   <name> <Type> <userID> [key=value | flag]...  one object per line; the first one is the root
//   '#' starts a comment; blank lines are ignored; names are local and may be used before their line
//
//   World, Group        parent=<Group>
//   Camera              parent=<Group>, flag active (becomes the active camera of its parent World)
//   Mesh                parent=, appearance=
//   SkinnedMesh         parent=, appearance=, skeleton=<Group> (default: an empty Group)
//   Appearance          texture=
//   Texture2D           image=
//   Image2D             format=RGB|RGBA width= height=
//   KeyframeSequence    duration=<ms>
//   AnimationController (no keys)
//   AnimationTrack      target=<object>, sequence=, controller=, property=<int>
//   any Transformable   t=x,y,z (translation)
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

public class Loader
{
	private static final String HEADER = "M3GSTUB 1";

	private Loader()
	{
	}

	public static Object3D[] load(String name) throws IOException
	{
		if (name == null)
			throw new NullPointerException();
		InputStream in = open(name);
		if (in == null)
			throw new IOException("resource not found: " + name);
		Vector lines;
		try
		{
			lines = readLines(in);
		}
		finally
		{
			in.close();
		}
		if (lines.size() == 0 || !HEADER.equals(((String) lines.elementAt(0)).trim()))
			throw new IOException("not an M3GSTUB 1 file: " + name);
		try
		{
			// Returns only the first object named in the file. The JSR-184 Loader returns every
			// root-level object, which can be several.
			return new Object3D[] { build(lines) };
		}
		catch (IOException e)
		{
			throw new IOException(name + ": " + e.getMessage());
		}
		catch (RuntimeException e)
		{
			throw new IOException(name + ": " + e.toString());
		}
	}

	/** MIDlet resources are visible through the MIDlet's class, not through this platform class. */
	private static InputStream open(String name)
	{
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet != null)
		{
			InputStream in = midlet.getClass().getResourceAsStream(name);
			if (in != null)
				return in;
		}
		// Falls back to resources visible to this class when there is no current MIDlet or the
		// MIDlet's class does not find the name.
		return Loader.class.getResourceAsStream(name);
	}

	private static Vector readLines(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		int n;
		while ((n = in.read(buffer)) > 0)
			bytes.write(buffer, 0, n);
		byte[] data = bytes.toByteArray();
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i <= data.length; i++)
		{
			char c = i < data.length ? (char) (data[i] & 0xff) : '\n';
			if (c == '\n')
			{
				lines.addElement(line.toString());
				line.setLength(0);
			}
			else if (c != '\r')
				line.append(c);
		}
		return lines;
	}

	private static Object3D build(Vector lines) throws IOException
	{
		Hashtable objects = new Hashtable();
		Vector entries = new Vector();
		// Pass 1: create every object, so later lines may be named before their own line.
		for (int i = 1; i < lines.size(); i++)
		{
			String line = (String) lines.elementAt(i);
			int hash = line.indexOf('#');
			if (hash >= 0)
				line = line.substring(0, hash);
			Vector tokens = tokenize(line);
			if (tokens.size() == 0)
				continue;
			if (tokens.size() < 3)
				throw new IOException("line " + (i + 1) + ": expected <name> <Type> <userID>");
			String objName = (String) tokens.elementAt(0);
			if (objects.containsKey(objName))
				throw new IOException("line " + (i + 1) + ": duplicate name " + objName);
			Object3D obj = create((String) tokens.elementAt(1), tokens);
			obj.userID = Integer.parseInt((String) tokens.elementAt(2));
			objects.put(objName, obj);
			entries.addElement(tokens);
		}
		if (entries.size() == 0)
			throw new IOException("no objects");
		// Pass 2: links and values.
		for (int i = 0; i < entries.size(); i++)
			link((Vector) entries.elementAt(i), objects);
		return (Object3D) objects.get(((Vector) entries.elementAt(0)).elementAt(0));
	}

	private static Object3D create(String type, Vector tokens) throws IOException
	{
		if (type.equals("World"))
			return new World();
		if (type.equals("Group"))
			return new Group();
		if (type.equals("Camera"))
			return new Camera();
		if (type.equals("Mesh"))
			return new Mesh();
		if (type.equals("SkinnedMesh"))
			return new SkinnedMesh(new Group());
		if (type.equals("Appearance"))
			return new Appearance();
		// The texture starts without an image until image= links one in pass 2. The JSR-184
		// Texture2D constructor rejects a null image.
		if (type.equals("Texture2D"))
			return new Texture2D(null);
		if (type.equals("Image2D"))
		{
			String format = value(tokens, "format", "RGB");
			int f;
			if (format.equals("RGB"))
				f = Image2D.RGB;
			else if (format.equals("RGBA"))
				f = Image2D.RGBA;
			else
				throw new IOException("unknown image format " + format);
			return new Image2D(f, Integer.parseInt(value(tokens, "width", "1")), Integer.parseInt(value(tokens, "height", "1")));
		}
		if (type.equals("KeyframeSequence"))
			return new KeyframeSequence(Integer.parseInt(value(tokens, "duration", "0")));
		if (type.equals("AnimationController"))
			return new AnimationController();
		if (type.equals("AnimationTrack"))
		{
			// The sequence is linked in pass 2; a track without one is rejected there.
			return new AnimationTrack(null, Integer.parseInt(value(tokens, "property", "0")));
		}
		throw new IOException("unknown type " + type);
	}

	private static void link(Vector tokens, Hashtable objects) throws IOException
	{
		Object3D obj = (Object3D) objects.get(tokens.elementAt(0));
		boolean active = false;
		for (int i = 3; i < tokens.size(); i++)
		{
			String token = (String) tokens.elementAt(i);
			int eq = token.indexOf('=');
			String key = eq < 0 ? token : token.substring(0, eq);
			String val = eq < 0 ? null : token.substring(eq + 1);
			if (key.equals("active") && val == null && obj instanceof Camera)
				active = true;
			else if (val == null)
				throw new IOException(tokens.elementAt(0) + ": unknown flag " + key);
			else if (key.equals("parent") && obj instanceof Node)
				((Group) ref(objects, val)).addChild((Node) obj);
			else if (key.equals("t") && obj instanceof Transformable)
				setTranslation((Transformable) obj, val);
			else if (key.equals("appearance") && obj instanceof Mesh)
				((Mesh) obj).appearances[0] = (Appearance) ref(objects, val);
			else if (key.equals("skeleton") && obj instanceof SkinnedMesh)
				((SkinnedMesh) obj).setSkeleton((Group) ref(objects, val));
			else if (key.equals("texture") && obj instanceof Appearance)
				((Appearance) obj).textures[0] = (Texture2D) ref(objects, val);
			else if (key.equals("image") && obj instanceof Texture2D)
				((Texture2D) obj).image = (Image2D) ref(objects, val);
			else if (key.equals("target") && obj instanceof AnimationTrack)
				ref(objects, val).addAnimationTrack((AnimationTrack) obj);
			else if (key.equals("sequence") && obj instanceof AnimationTrack)
				((AnimationTrack) obj).sequence = (KeyframeSequence) ref(objects, val);
			else if (key.equals("controller") && obj instanceof AnimationTrack)
				((AnimationTrack) obj).controller = (AnimationController) ref(objects, val);
			// format, width, height, duration and property were read in pass 1.
			else if (!(obj instanceof Image2D && (key.equals("format") || key.equals("width") || key.equals("height")))
					&& !(obj instanceof KeyframeSequence && key.equals("duration"))
					&& !(obj instanceof AnimationTrack && key.equals("property")))
				throw new IOException(tokens.elementAt(0) + ": unknown key " + key);
		}
		if (obj instanceof AnimationTrack && ((AnimationTrack) obj).sequence == null)
			throw new IOException(tokens.elementAt(0) + ": track without sequence=");
		if (active)
			((World) ((Camera) obj).parent).setActiveCamera((Camera) obj);
	}

	private static Object3D ref(Hashtable objects, String name) throws IOException
	{
		Object3D obj = (Object3D) objects.get(name);
		if (obj == null)
			throw new IOException("unknown object " + name);
		return obj;
	}

	private static String value(Vector tokens, String key, String def)
	{
		String prefix = key + "=";
		for (int i = 3; i < tokens.size(); i++)
		{
			String token = (String) tokens.elementAt(i);
			if (token.startsWith(prefix))
				return token.substring(prefix.length());
		}
		return def;
	}

	private static void setTranslation(Transformable obj, String val) throws IOException
	{
		float[] xyz = new float[3];
		int start = 0;
		for (int i = 0; i < 3; i++)
		{
			int comma = val.indexOf(',', start);
			if ((comma < 0) != (i == 2))
				throw new IOException("t= needs x,y,z");
			xyz[i] = Float.parseFloat(val.substring(start, comma < 0 ? val.length() : comma));
			start = comma + 1;
		}
		obj.setTranslation(xyz[0], xyz[1], xyz[2]);
	}

	private static Vector tokenize(String line)
	{
		Vector tokens = new Vector();
		int i = 0;
		int n = line.length();
		while (i < n)
		{
			while (i < n && line.charAt(i) <= ' ')
				i++;
			int start = i;
			while (i < n && line.charAt(i) > ' ')
				i++;
			if (i > start)
				tokens.addElement(line.substring(start, i));
		}
		return tokens;
	}
}
