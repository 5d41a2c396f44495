/*
 * Concrete application class that takes all its behaviour from ApplicationBase unchanged.
 */
package es.valnerix.apparca;

public class Application extends ApplicationBase {
}
