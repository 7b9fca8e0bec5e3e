#version 330 core

// A fragment shader that does not compile: colour, a vec4, is given a number.
out vec4 colour;

void main() {
    colour = 1;
}
