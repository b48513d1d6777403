// Outputs the material's diffuse colour (white when it has none).
#ifdef GLSL3
out vec4 out_FragColor;
#define gl_FragColor out_FragColor
#endif

#ifdef GL_ES
precision mediump float;
#endif

#ifdef diffuseColorFlag
uniform vec4 u_diffuseColor;
#endif

void main() {
#ifdef diffuseColorFlag
    gl_FragColor = u_diffuseColor;
#else
    gl_FragColor = vec4(1.0);
#endif
}
