/*
 * Writes a source file with two syntax errors into a temporary directory, runs FoxySheep's main on
 * it with standard output captured in a buffer, and compares the captured text with the two
 * expected error lines.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FoxySheep prints each syntax error with the line and column where it starts.
 */
class FoxySheepTest {

	@TempDir
	File dir;

	@Test
	void printsLineAndColumnOfEachError() throws Exception {
		File file = new File(dir, "two.m");
		FileWriter w = new FileWriter(file);
		w.write("(* two mistakes *)\nf[x_] := x^2\n\ng[y_] := f[y +]\n\nh = {1, 2\n");
		w.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Autoflush makes each printed line reach the buffer at once. The finally block puts the
		// old stream back even if main throws.
		System.setOut(new PrintStream(out, true));
		try {
			FoxySheep.main(new String[] { file.getPath() });
		} finally {
			System.setOut(old);
		}
		// Each expected line ends with the platform separator because println ends lines with it.
		String nl = System.lineSeparator();
		assertEquals("W false L 4 (C 14): Syntax error: insert an argument after +." + nl
				+ "W false L 6 (C 5): Syntax error: this brace is missing a closing }." + nl,
				out.toString());
	}
}
