#version 330 core

// The screen buffer as one quad, drawn without vertex data: vertices 0 to 3 are its corners
// (0, 0), (1, 0), (0, 1) and (1, 1) as a triangle strip, scaled to the buffer's size in pixels.
uniform sampler2D frame;
uniform mat4 projection;

out vec2 uv;

void main() {
    uv = vec2(gl_VertexID & 1, gl_VertexID >> 1);
    gl_Position = projection * vec4(uv * vec2(textureSize(frame, 0)), 0.0, 1.0);
}
