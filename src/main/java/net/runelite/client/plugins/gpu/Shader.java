/*
 * Collects shader stages as (type, filename) pairs and links them into an OpenGL program. add
 * records stages in call order and returns this for chaining; compile loads each source through
 * the template, compiles it and attaches it, then links and validates the program. On success the
 * program id is returned and the stage shaders are detached and deleted; on any failure the
 * attached shaders and the program are deleted and the error is rethrown.
 */
package net.runelite.client.plugins.gpu;

import java.util.ArrayList;
import java.util.List;

import net.runelite.client.plugins.gpu.template.Template;

import static org.lwjgl.opengl.GL43C.*;

public class Shader {

    static class Unit {
        private final int type;
        private final String filename;

        public Unit(int type, String filename) {
            this.type = type;
            this.filename = filename;
        }

        public int getType() {
            return type;
        }

        public String getFilename() {
            return filename;
        }
    }

    final List<Unit> units = new ArrayList<>();

    public Shader add(int type, String filename) {
        units.add(new Unit(type, filename));
        return this;
    }

    public int compile(Template template) throws ShaderException {
        int program = glCreateProgram();
        int[] shaders = new int[units.size()];
        int i = 0;
        try {
            while (i < shaders.length) {
                Unit unit;
                int shader = glCreateShader((unit = units.get(i)).type);
                // glCreateShader returns 0 when it cannot make a shader.
                if (shader == 0)
                    throw new ShaderException("Unable to create shader of type " + unit.type);

                glShaderSource(shader, template.load(unit.filename));
                glCompileShader(shader);
                if (glGetShaderi(shader, GL_COMPILE_STATUS) != GL_TRUE) {
                    String log = glGetShaderInfoLog(shader);
                    // This shader is not yet stored in shaders, so it is deleted here; the cleanup
                    // loops only reach entries below i.
                    glDeleteShader(shader);
                    throw new ShaderException(log);
                }

                glAttachShader(program, shader);
                // i counts the shaders already attached, and that count is exactly what both
                // cleanup loops undo.
                shaders[i++] = shader;
            }

            glLinkProgram(program);
            if (glGetProgrami(program, GL_LINK_STATUS) == GL_FALSE) {
                String log = glGetProgramInfoLog(program);
                throw new ShaderException(log);
            }
            glValidateProgram(program);
            if (glGetProgrami(program, GL_VALIDATE_STATUS) == GL_FALSE) {
                String log = glGetProgramInfoLog(program);
                throw new ShaderException(log);
            }
            return program;
        } catch (Throwable e) {
            // This loop brings i down to 0, so the finally loop after it does nothing and no
            // shader is deleted twice.
            while (i > 0) {
                int shader = shaders[--i];
                glDetachShader(program, shader);
                glDeleteShader(shader);
            }
            glDeleteProgram(program);
            throw e;
        } finally {
            // the shaders are no longer needed once the program is linked
            while (i > 0) {
                int shader = shaders[--i];
                glDetachShader(program, shader);
                glDeleteShader(shader);
            }
        }
    }
}
