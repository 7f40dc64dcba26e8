package pro.respawn.flowmvi.android;

public final class R {

    private R() {
    }
}
