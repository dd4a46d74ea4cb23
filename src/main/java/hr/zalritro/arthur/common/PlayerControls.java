package hr.zalritro.arthur.common;

/**
 * Package-private, so only types in this package can implement or use it.
 */
interface PlayerControls {
    void setSource(String url);
    void start();
    void pause();
    void resume();
    void stop();
    int status();
    void show();
    void hide();
}
