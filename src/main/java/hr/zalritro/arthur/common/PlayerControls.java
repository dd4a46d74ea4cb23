/*
 * Package-private contract: set a source URL, transport controls, an int status, and show or hide.
 */
package hr.zalritro.arthur.common;

interface PlayerControls {
    void setSource(String url);
    void play();
    void pause();
    void rewind();
    void stop();
    int status();
    void show();
    void hide();
}
