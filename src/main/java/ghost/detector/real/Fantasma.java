/*
 * Holds the mutable state of one detected object: a float position, an int size code, an int
 * transparency level, a float tesla reading and two boolean flags, all exposed through plain
 * getters and setters with no validation or shared state.
 */
package ghost.detector.real;

public class Fantasma {

    private float posX;
    private float posY;
    private int tamanio;

    /**
     * Size codes 0 to 2; neither the constructor nor setTamanio checks that tamanio is one of
     * them.
     */
    public static final int CHICO = 0;
    public static final int MEDIANO = 1;
    public static final int GRANDE = 2;



    private int transparencia;

    private boolean mostrado;
    private boolean pasoBarra;

    private float tesla;

    /**
     * Starts with transparency 0 and both flags false; only position, size and tesla come from the
     * caller.
     */
    public Fantasma(float posX, float posY, int tamanio, float tesla) {
        this.posX = posX;
        this.posY = posY;
        this.tamanio = tamanio;
        this.transparencia = 0;
        this.mostrado = false;
        this.pasoBarra = false;
        this.tesla = tesla;
    }

    public boolean isPasoBarra() {
        return pasoBarra;
    }

    public void setPasoBarra(boolean pasoBarra) {
        this.pasoBarra = pasoBarra;
    }

    public boolean isMostrado() {
        return mostrado;
    }

    public void setMostrado(boolean mostrado) {
        this.mostrado = mostrado;
    }

    public int getTransparencia() {
        return transparencia;
    }

    public void setTransparencia(int transparencia) {
        this.transparencia = transparencia;
    }

    public float getPosX() {
        return posX;
    }

    public void setPosX(float posX) {
        this.posX = posX;
    }

    public float getPosY() {
        return posY;
    }

    public void setPosY(float posY) {
        this.posY = posY;
    }

    public int getTamanio() {
        return tamanio;
    }

    public void setTamanio(int tamanio) {
        this.tamanio = tamanio;
    }

    public float getTesla() {
        return tesla;
    }

    public void setTesla(float tesla) {
        this.tesla = tesla;
    }
}
