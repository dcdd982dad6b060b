package com.xiaomi.phonenum.http;

import java.io.IOException;

public abstract class HttpFactory {

    public abstract HttpClient createHttpClient() throws IOException;

    /**
     * A client whose requests go over the slot's cellular network, so the operator sees them.
     */
    public abstract HttpClient createCellularHttpClient(int slotId) throws IOException;
}
