/*
 * Declares session lifecycle calls: open, close, flush, adding configuration paths and
 * initialisation.
 */
package evdalio.core.dao;

public interface DAOSessionManager {
	void openSession();

	void closeSession();

	void addConfiguration(String path);

	void flush();

	void doInit();
}
