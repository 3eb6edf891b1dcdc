/*
 * Part of the REST server replacement (see ApiServer): the endpoints of this group.
 */
package server;

class ReportEndpoints {

    static void register(ApiServer server) {
    }
}
