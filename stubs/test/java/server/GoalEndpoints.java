/*
 * Part of the REST server replacement (see ApiServer): the endpoints of this group.
 */
package server;

class GoalEndpoints {

    static void register(ApiServer server) {
    }
}
