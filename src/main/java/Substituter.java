/*
 * Copies a text file line by line into another file, rewriting each line with Perl5
 * regular-expression substitutions given on the command line. The arguments are the input path,
 * the output path, then pattern/substitution pairs. Each pair rewrites the line in order, so later
 * pairs see the result of earlier ones. Any I/O or pattern error prints a message and exits with
 * status -1.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

public class Substituter
{
    public static void main(String args[])
    {
        // One matcher, compiler and substitution object serve every line and every pair; the
        // substitution text is reset for each pair before use.
        PatternMatcher matcher = new Perl5Matcher();
        PatternCompiler compiler = new Perl5Compiler();
        Perl5Substitution substitution = new Perl5Substitution();
        
        BufferedReader rdr = null;
        BufferedWriter wrtr = null;
        
        Pattern pattern = null;
        
        // With exactly two arguments there are no pairs, so lines are copied unchanged, each ended
        // with the platform line separator written by newLine; a pattern without its substitution
        // gives the usage.
        if (args.length < 2 || args.length % 2 != 0) {
            System.out.println("Usage: java Substituter <input-file> <output-file> <pattern-1> <subst-1> ... <pattern-n> <subst-n>");
            System.out.println("            where <pattern-i> is a Perl5 regexp match pattern and <subst-i> is a Perl5 regexp substitution");
            System.out.println("                  expression to substitute for the pattern.  The output of performing this substitution");
            System.out.println("                  for pattern/subst pair on each line of the input file, is written to the output file.");
            System.exit(-1);
        }

        File inputFile = new File(args[0]);
        File outputFile = new File(args[1]);
        
        try {
            rdr = new BufferedReader(new FileReader(inputFile));
        } catch (IOException ex) {
            System.err.println("IOException opening file " + inputFile);
            System.exit(-1);
        }
        
        try {
            wrtr = new BufferedWriter(new FileWriter(outputFile));
        } catch (IOException ex) {
            System.err.println("IOException opening file " + outputFile);
            System.exit(-1);
        }

        // Starts non-null so the loop runs at least once; readLine returns null at end of file,
        // which ends the loop.
        String inLine = "";
        while (inLine != null) {
            try {
                inLine = rdr.readLine();
            } catch (IOException ex) {
                System.err.println("IOException reading from file: " + inputFile);
                System.exit(-1);
            }

            if (inLine != null) {
                String outLine = inLine;
                // Apply each pattern/substitution pair in turn to the line
                for (int argsPtr = 2; argsPtr < args.length; argsPtr += 2) {
                    try {
                        // Patterns are compiled again for every line, so a malformed pattern is
                        // only reported once a line has been read, and an empty input file never
                        // checks them.
                        pattern = compiler.compile(args[argsPtr]);
                    } catch (MalformedPatternException e) {
                        System.out.println("Bad match pattern: " + e.getMessage());
                        System.exit(-1);
                    }

                    substitution.setSubstitution(args[argsPtr + 1]);
                    // SUBSTITUTE_ALL replaces every match in the line: pattern "a" with "b" turns
                    // "banana" into "bbnbnb", and a following pair "b" to "c" then gives "ccncnc".
                    outLine = Util.substitute(matcher, pattern, substitution, outLine, Util.SUBSTITUTE_ALL);
                }

                try {
                    wrtr.write(outLine, 0, outLine.length());
                    wrtr.newLine();
                } catch (IOException ex) {
                    System.err.println("IOException writing to file: " + outputFile + ", line: " + outLine);
                    System.exit(-1);
                }                
            }
        }
        
        try {
            // Closing flushes the buffered writer; without it, trailing output may never reach the
            // file.
            wrtr.close();
        } catch (IOException ex) {
            System.err.println ("IOException closing file: " + outputFile);
            System.exit(-1);
        }
    }
}
