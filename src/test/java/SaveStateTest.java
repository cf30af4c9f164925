/*
 * Round-trips a GameState through GameCanvas.saveState and loadState and compares the two by their
 * public fields. fill gives every public instance field, down through arrays and nested objects, a
 * distinct value from one running counter, so a field written to the wrong place or not read back
 * shows up as a difference. describe turns each state into text for one assertEquals, after the
 * saved copy is patched for the fields the record does not restore.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The save record: what GameCanvas.saveState writes, loadState reads back into the same fields.
 */
@RunWith(EmulatorRunner.class)
public class SaveStateTest {
	/**
	 * Running counter that every fill call advances, so no two filled values are equal.
	 */
	private int next;

	@Test
	public void everySavedFieldComesBackFromTheRecord() throws Exception {
		// The canvas is never started; only its save and load methods are used.
		GameCanvas canvas = new GameCanvas(new Jaws3DMIDlet(), null);
		GameState saved = new GameState();
		fill(saved);
		canvas.gameData = saved;
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		canvas.saveState(new DataOutputStream(record));

		// A fresh GameState makes sure every compared value comes from the record, not from the
		// filled object.
		canvas.gameData = new GameState();
		canvas.loadState(new DataInputStream(new ByteArrayInputStream(record.toByteArray())));
		// The record starts with the version, read into its field. Not saved: phase, the short name
		// and value lists, and the sharks' view flags, which each frame works out.
		saved.version = 268501001;
		for (int i = 0; i < 3; i++) {
			saved.sharks[i].enabled = true;
			saved.sharks[i].ready = true;
		}
		saved.phase = 0;
		saved.nameArray = new String[5];
		saved.valueArray = new int[5];
		// Comparing text lets a failure show exactly which fields differ.
		assertEquals(describe(saved), describe(canvas.gameData));
	}

	/** Gives every public field, down through the nested objects, a value of its own. */
	private void fill(Object object) throws Exception {
		Field[] fields = object.getClass().getFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			Object value = field.get(object);
			if (field.getType() == int.class) {
				field.setInt(object, ++next);
			} else if (field.getType() == boolean.class) {
				// Booleans get a mix: counter 5 gives true, 6 gives false, so a flag saved as a
				// constant still fails somewhere.
				field.setBoolean(object, ++next % 3 != 0);
			} else if (field.getType() == String.class) {
				field.set(object, "s" + ++next);
			} else if (field.getType() == int[].class) {
				// Arrays are filled in place, keeping the lengths GameState gives them.
				for (int j = 0; j < Array.getLength(value); j++) {
					Array.setInt(value, j, ++next);
				}
			} else if (field.getType() == int[][].class) {
				for (int j = 0; j < Array.getLength(value); j++) {
					// Each row of a two-level int array is filled through the overload below with
					// its own length.
					fill(Array.get(value, j), Array.getLength(Array.get(value, j)));
				}
			} else if (field.getType() == String[].class) {
				for (int j = 0; j < Array.getLength(value); j++) {
					Array.set(value, j, "s" + ++next);
				}
			} else if (field.getType().isArray()) {
				// Arrays of other objects have each element filled field by field.
				for (int j = 0; j < Array.getLength(value); j++) {
					fill(Array.get(value, j));
				}
			} else if (value != null) {
				fill(value);
			}
		}
	}

	private void fill(Object ints, int length) {
		for (int k = 0; k < length; k++) {
			Array.setInt(ints, k, ++next);
		}
	}

	/** Every public field, down through the nested objects, as text. */
	private static String describe(Object object) throws Exception {
		// Leaves print as their value, and null prints as "null".
		if (object == null || object instanceof String || object instanceof Number || object instanceof Boolean) {
			return String.valueOf(object);
		}
		StringBuffer text = new StringBuffer();
		// Array elements are joined in order, so swapped elements also show as a difference.
		if (object.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(object); i++) {
				text.append(describe(Array.get(object, i))).append(' ');
			}
			return "[" + text + "]";
		}
		Field[] fields = object.getClass().getFields();
		for (int i = 0; i < fields.length; i++) {
			if (!Modifier.isStatic(fields[i].getModifiers())) {
				text.append(fields[i].getName()).append('=').append(describe(fields[i].get(object))).append('\n');
			}
		}
		return text.toString();
	}
}
