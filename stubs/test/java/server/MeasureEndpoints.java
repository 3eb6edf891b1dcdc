/*
 * Part of the REST server replacement (see ApiServer): the endpoints of this group.
 */
package server;

class MeasureEndpoints {

    static void register(ApiServer server) {
    }
}
