package vendor.qti.hardware.cacert.server;

public final class R {

}
