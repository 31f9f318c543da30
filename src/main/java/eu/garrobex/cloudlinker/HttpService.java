package eu.garrobex.cloudlinker;

// Cloudlinker only creates this; it holds no server, client or behaviour yet.
public class HttpService {
}
