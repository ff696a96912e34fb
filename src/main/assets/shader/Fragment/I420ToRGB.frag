precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D y_tex;
uniform sampler2D u_tex;
uniform sampler2D v_tex;
void main() {
    float y = 1.164 * (texture2D(y_tex, textureCoordinate).r - 0.0625);
    float u = texture2D(u_tex, textureCoordinate).r - 0.5;
    float v = texture2D(v_tex, textureCoordinate).r - 0.5;
    gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);
}
