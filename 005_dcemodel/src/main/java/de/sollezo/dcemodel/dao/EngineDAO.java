/*
 * Declares Engine storage: save or update, delete, and list all.
 */
package de.sollezo.dcemodel.dao;

import de.sollezo.dcemodel.Engine;

import java.util.List;

public interface EngineDAO {

    void saveOrUpdate(Engine eng);

    void delete(Engine eng);

    List<Engine> getAll();
}
