/*
 * Declares User storage: save or update, delete, and look up by id, by login name, or all.
 */
package de.sollezo.dcemodel.dao;

import de.sollezo.dcemodel.User;

import java.io.Serializable;
import java.util.List;

public interface UserDAO {

    void saveOrUpdateUser(User user);

    void deleteUser(User user);

    User getUserById(Serializable id);

    User getUserByLoginName(String username);

    List<User> getAllUsers();
}
