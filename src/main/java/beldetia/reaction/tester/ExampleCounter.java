/*
 * Reads reactions from a file or standard input and writes one line per reaction, giving its name
 * and the number of records in its EXAMPLE property. main turns the arguments into input and
 * output streams, then countExamples reads each reaction in turn. getName supplies a fallback name
 * from the shared counter, and getExampleCount re-imports the EXAMPLE text to count its molecules.
 */
package beldetia.reaction.tester;

import beldetia.formats.MolImporter;
import beldetia.reaction.ReactorUtil;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

public class ExampleCounter {

	/**
	 * Advances only for reactions without a NAME property, so the first unnamed one is Reaction1
	 * even if named ones came before it.
	 */
	private int count = 0;

	/**
	 * Counts the number of reaction examples provided with reactions. Reads the reactions from the given input file,
	 * or standard input if none is given.
	 * 
	 * Program reports the names of the reactions together with the number of their examples through either standard
	 * output, or a file specified with switch -o.
	 * 
	 * @param args
	 *            program input
	 */
	public static void main(String[] args) {
		// Only -o passes isSwitchCorrect; the resulting set goes to containsAllNeededSwitch, which
		// returns true for any set.
		Set<String> switchs = new HashSet<String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-")) {
				if (isSwitchCorrect(args[i])) {
					switchs.add(args[i]);
				}
			}
		}
		if (!containsAllNeededSwitch(switchs)) {
			printHelp();
			return;
		}
		InputStream inputStream = System.in;
		OutputStream outputStream = System.out;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-h") || args[i].equals("--help")) {
				printHelp();
				return;
			}
			else if (args[i].equals("-o")) {
				try {
					// Takes the next argument as the output path and advances i past it, so "-o
					// out.txt" writes to out.txt.
					outputStream = new FileOutputStream(args[++i]);
				} catch (FileNotFoundException e) {
					System.err.println("Could not open output file. Exiting");
					e.printStackTrace();
					System.exit(1);
				}
			}
			else {
				try {
					// Any other argument, unknown switches included, is opened as the input file,
					// and a later one replaces an earlier one.
					inputStream = new FileInputStream(args[i]);
				} catch (FileNotFoundException e) {
					System.err.println("Could not open input file. Exiting");
					e.printStackTrace();
					System.exit(1);
				}
			}
		}
		ExampleCounter counter = new ExampleCounter();
		try {
			counter.countExamples(inputStream, outputStream);
			inputStream.close();
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void countExamples(InputStream inputStream, OutputStream outputStream) throws Exception {
		MolImporter importer = new MolImporter(inputStream);
		PrintWriter writer = new PrintWriter(outputStream);
		Molecule molecule;
		while ((molecule = importer.read()) != null) {
			writer.println(getName(molecule) + ": " + getExampleCount(molecule));
			// Flushing per line makes each result appear as soon as its reaction is read.
			writer.flush();
		}
		importer.close();
		writer.close();
	}

	private int getExampleCount(Molecule molecule) throws Exception {
		int count = 0;
		String examples = ReactorUtil.getMoleculeProperty(molecule, "EXAMPLE");
		if (examples != null) {
			// Parses the EXAMPLE text as its own molecule stream and counts each record read;
			// without the property the count stays 0.
			InputStream inputStream = new ByteArrayInputStream(examples.getBytes());
			MolImporter importer = new MolImporter(inputStream);
			while (importer.read() != null) {
				count++;
			}
			importer.close();
		}
		return count;
	}

	private String getName(Molecule molecule) {
		String name = ReactorUtil.getMoleculeProperty(molecule, "NAME");
		if (name == null) {
			return "Reaction" + (++count);
		}
		return name;
	}

	private static boolean isSwitchCorrect(String switchString) {
		return switchString.equals("-o");
	}

	private static boolean containsAllNeededSwitch(Set<String> set) {
		return true;
	}

	private static void printHelp() {
		System.out.println("ExampleCounter");
		System.out.println("Usage:");
		System.out.println("exampleCount [<inputfile>] [-o outputfile]");
	}
}
