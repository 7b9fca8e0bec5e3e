package net.runelite.client.plugins.gpu.template;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import net.runelite.client.plugins.gpu.Shader;
import net.runelite.client.plugins.gpu.ShaderException;

/**
 * Reads shader sources: UTF-8 resources on the class path beside the GPU plugin's classes
 * (net/runelite/client/plugins/gpu/), with their includes expanded.
 */
public class Template {

    private static final String INCLUDE = "#include";

    /**
     * The source of the file, where a line {@code #include NAME} (the name bare, quoted or in
     * angle brackets, resolved like the file itself) is replaced by that file's source, expanded
     * the same way. A file already taken in by this load is included only once, so repeated or
     * circular includes add nothing. Every line ends with a newline.
     *
     * @throws ShaderException when the file or an included one is missing or cannot be read, or
     *                         an include names no file
     */
    public String load(String filename) throws ShaderException {
        StringBuilder source = new StringBuilder();
        Set<String> included = new HashSet<>();
        // Seeded with the file itself, so a file that includes itself adds nothing.
        included.add(filename);
        expand(filename, source, included);
        return source.toString();
    }

    private void expand(String filename, StringBuilder out, Set<String> included) throws ShaderException {
        // lines() splits on \n, \r or \r\n and drops them; each kept line gets '\n', so CRLF
        // sources come out with LF only.
        for (String line : read(filename).lines().toList()) {
            String trimmed = line.trim();
            // The whitespace test keeps a line like "#included" as plain text; only "#include"
            // alone or followed by a space counts.
            if (trimmed.startsWith(INCLUDE)
                    && (trimmed.length() == INCLUDE.length() || Character.isWhitespace(trimmed.charAt(INCLUDE.length())))) {
                // For example, #include <common.glsl> gives "common.glsl".
                String name = unquote(trimmed.substring(INCLUDE.length()).trim());
                if (name.isEmpty()) {
                    throw new ShaderException(filename + ": #include without a file name");
                }
                // Names are compared as written, not as resolved.
                if (included.add(name)) {
                    expand(name, out, included);
                }
            } else {
                out.append(line).append('\n');
            }
        }
    }

    private static String unquote(String name) {
        // A lone or unmatched quote or bracket stays part of the name; quotes around only spaces
        // give an empty name, which is rejected above.
        if (name.length() >= 2 && (name.charAt(0) == '"' && name.endsWith("\"") || name.charAt(0) == '<' && name.endsWith(">"))) {
            return name.substring(1, name.length() - 1).trim();
        }
        return name;
    }

    private static String read(String filename) throws ShaderException {
        // Resolved by Class.getResourceAsStream: a relative name against Shader's package, a name
        // starting with / from the root of the class path.
        try (InputStream in = Shader.class.getResourceAsStream(filename)) {
            if (in == null) {
                throw new ShaderException("No shader file " + filename);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ShaderException("Cannot read shader file " + filename + ": " + e.getMessage());
        }
    }
}
