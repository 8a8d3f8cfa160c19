package com.taltavia.appmod;

import com.taltavia.arch.ProcessArchiveException;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

/**
 * Database access. Raw methods of access persistent objects.
 */
public interface DBAccess
{
    void close();

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // документы
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Возвращает содержимое документа по ключу.
     */
    byte[] getDocument(String key) throws SQLException;

    /**
     * Находит документ по ключу.
     */
    EDIDocument findDocument(String key) throws SQLException;

    /**
     * Обновляет статус документа по значению из EDIDocument.
     */
    void updateDocumentStatus(EDIDocument ediDoc) throws SQLException;

    /**
     * Создает документ.
     */
    String createDocument(EDIDocument ediDoc) throws SQLException;

    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Регистрация нового субъекта - СОЗДАНИЕ ЗАПИСИ.
     */
    int createSubject(Subject subject) throws SQLException;

    /**
     * Обновление субъекта - ОБНОВЛЕНИЕ ЗАПИСИ.
     */
    void updateSubject(Subject subject) throws SQLException;

    /**
     * Выборка субъекта по предъявленному сертификату.
     */
    Subject findClient(AppCertificate certificate) throws SQLException;

    /**
     * найти субъекта по subject и issuer.
     */
    Subject findClientByIssuerAndSubject(AppCertificate cert) throws SQLException;

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * key/value functionality.
     */

    String getKey(String subject, String issuer, String version) throws SQLException;

    void setKey(String subject, String version, String issuer, String value) throws SQLException;

    void removeKey(String subject, String issuer, String version) throws SQLException;

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // CRL
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * добавить запись в CRL.
     */
    void putCRLEntry(String subjectName, String issuerName, String serialNumber, String version) throws SQLException;

    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Cоздание объекта типа AppCertificate.
     */
    int createCertificate(AppCertificate cert) throws SQLException;

    /**
     * Проверяет, есть ли запись в CRL.
     */
    boolean isCRLEntry(String subjectName, String issuerName, String serialNumber, String version) throws SQLException;

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // вспомогательные методы для поиска сертификатов по заданным полям
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * найти сертификат.
     */
    AppCertificate findCertificate(String subjectName, String issuerName, String serialNumber, String version) throws SQLException;

    /**
     * Переносит данные в архив.
     */
    void moveToArch(Date overTime) throws SQLException, ProcessArchiveException;

    /**
     * найти все сертификаты с предъявленными subject & issuer
     */
    Vector findCertificates(String subject, String issuer) throws SQLException;

    /**
     * найти субъекта по altName
     */
    Subject findClient(String altName) throws SQLException;

    /**
     * берет документ вместе с дополнительной информацией.
     */
    Collection getDocumentAndExtInfo(String docID) throws SQLException;

    /**
     * меняет идентификатор документа.
     */
    void updateDocumentID(String oldDocID, String newDocID) throws SQLException;

    /**
     * Сохранить документ.
     */
    void saveDocument(EDIDocument doc) throws SQLException;
}
